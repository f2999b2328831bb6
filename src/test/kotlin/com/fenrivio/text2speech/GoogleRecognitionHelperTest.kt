package com.fenrivio.text2speech

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleRecognitionHelperTest {

    @Test
    fun supportLanguageGivesTheSixCodes() {
        assertEquals(
            listOf("en-US", "de-DE", "es-ES", "fr-FR", "hi-IN", "ja-JP"),
            GoogleRecognitionHelper.instance.supportLanguage()
        )
    }
}
