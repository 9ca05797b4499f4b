/*
 * Holds the default MessageFormat texts of the Allure steps and attachments.
 * TestDataProvider.getTestData(AllureTextEnum) looks up the constant's name and falls back to
 * getText.
 */
package lanraVik.ch.selenium.framework.allure;

/**
 * Texts of the Allure steps and attachments, in MessageFormat form. testdata.properties can
 * replace each by an entry named like the constant.
 */
public enum AllureTextEnum {
    Click("Click on {0}"),
    ScreenshotClick("ScreenshotClick"),
    ValueChange("Change value from \"{0}\" to \"{1}\""),
    SendKeys("Send keys {0}"),
    ScreenshotValueChange("ScreenshotValueChange");

    private final String text;

    AllureTextEnum(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
