package app.intro

/**
 * Suspend entry point that only runs startIntro.
 */
suspend fun IntroFragment.resumeIntro() {
    startIntro()
}
