package app.intro

/**
 * Suspend entry point that only runs runIntro.
 */
suspend fun IntroFragment.runIntroStep() {
    runIntro()
}
