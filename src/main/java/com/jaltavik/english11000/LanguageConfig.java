package com.jaltavik.english11000;

/** Language codes for the learned language, the support language and speech output. */
public final class LanguageConfig {
    /**
     * The fields are final, so a config never changes after construction.
     */
    public final String learningLanguage;
    public final String supportLanguage;
    public final String speechLocale;

    public LanguageConfig(String learningLanguage, String supportLanguage, String speechLocale) {
        this.learningLanguage = learningLanguage;
        this.supportLanguage = supportLanguage;
        this.speechLocale = speechLocale;
    }

    /**
     * English is learned, Persian is the support language, and speech uses US English.
     */
    public static LanguageConfig englishForPersian() {
        return new LanguageConfig("en", "fa", "en-US");
    }
}
