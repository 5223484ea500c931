/*
 * Checks how LauncherText matches tags: a regional or script variant goes to a listed language, an
 * unknown tag falls back to English, and resolve takes its first tag unless that is empty, then
 * the second.
 */
package org.wa2.port;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LauncherTextTest {
    @Test
    public void tagsChooseTheirLanguageAndFallBackToEnglish() {
        assertEquals("zh-TW", LauncherText.forTag("zh-HK").tag());
        assertEquals("zh-CN", LauncherText.forTag("zh-Hans-TW").tag());
        assertEquals("fil", LauncherText.forTag("tl-PH").tag());
        assertEquals("pt-BR", LauncherText.forTag("pt-PT").tag());
        assertEquals("en", LauncherText.forTag("xx").tag());
        assertEquals("ja", LauncherText.resolve("ja", "de-DE").tag());
        assertEquals("de", LauncherText.resolve("", "de-DE").tag());
        // Index 2 gives the English wording.
        assertEquals(28, LauncherText.count());
        assertEquals("Found 3 archives.", LauncherText.at(2).text(LauncherText.Key.READY, 3));
        assertEquals("Choose sub.yaml / Todokanai", LauncherText.at(2).text(LauncherText.Key.CHOOSE_SUBTITLE));
    }
}
