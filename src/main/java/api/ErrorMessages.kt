package api

/**
 * Messages for the client-side error codes.
 */
object ErrorMessages {
    val messages: Map<Int, String> = mapOf(
        8000 to "네트워크에 연결되어 있지 않습니다. 연결 상태를 확인해 주세요.",
        9992 to "요청이 중단되었습니다.",
        9993 to "등록되지 않은 앱입니다.",
        9994 to "서버 응답에 오류가 있습니다.",
        9995 to "서버에 연결할 수 없습니다.",
        9996 to "서버 응답 시간이 초과되었습니다.",
        9997 to "서버를 찾을 수 없습니다.",
        9998 to "서버 응답을 해석할 수 없습니다.",
        9999 to "알 수 없는 오류가 발생했습니다."
    )
}
