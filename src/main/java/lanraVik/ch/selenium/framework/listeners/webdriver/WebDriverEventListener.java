/*
 * Reports WebDriver clicks and value changes as Allure steps, each with a screenshot of the target
 * element under a temporary labelled overlay. beforeFindBy stores the most recent locator in a
 * field, which the click step title and the overlay label then read. beforeChangeValueOf builds
 * the step text into a shared field, and afterChangeValueOf reuses it for the label and then
 * clears it. A find must come before the first click or value change, because the field holding
 * the locator starts out null.
 */
package lanraVik.ch.selenium.framework.listeners.webdriver;

import io.qameta.allure.Attachment;
import io.qameta.allure.model.Parameter;

import java.text.MessageFormat;
import java.util.Arrays;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.Augmentable;
import org.openqa.selenium.remote.Augmenter;
import org.openqa.selenium.support.events.AbstractWebDriverEventListener;

import lanraVik.ch.selenium.framework.allure.AllureTextEnum;
import lanraVik.ch.selenium.framework.allure.AllureUtils;
import lanraVik.ch.selenium.framework.dataLoader.TestDataProvider;
import lanraVik.ch.selenium.framework.driver.WebDriverManager;

public class WebDriverEventListener extends AbstractWebDriverEventListener {

    public static final String VALUE = "value";
    public static final String TYPE = "type";

    public static final String TYPE_PASSWORD = "password";

    /**
     * Locator from the most recent find, shared by the click step title and the highlight label.
     */
    By by;

    /**
     * Written by beforeChangeValueOf, read by afterChangeValueOf and reset there, so it only lives
     * for one value change.
     */
    String message = "";

    @Override
    public void beforeClickOn(WebElement element, WebDriver driver) {
        // The overlay and screenshot are taken before the click so they show the element as it was
        // before the click acted on the page.
        AllureUtils.startStep(MessageFormat.format(TestDataProvider.getTestData(AllureTextEnum.Click), by.toString()), new Parameter().setName("element").setValue(element.toString()));
        addHighlightElement(element, "Click");
        takeScreenshot(TestDataProvider.getTestData(AllureTextEnum.ScreenshotClick));
        // The overlay is drawn over the element at a high z-index, so it is removed before the
        // click itself runs.
        removeHighlightElement();
    }

    @Override
    public void afterClickOn(WebElement element, WebDriver driver) {
        // Closes the step opened in beforeClickOn, so each click yields one passed step.
        AllureUtils.stopStepPassed();
    }

    @Override
    public void beforeFindBy(By by, WebElement element, WebDriver driver) {
        this.by = by;
    }

    @Override
    public void beforeChangeValueOf(WebElement element, WebDriver driver, CharSequence[] keysToSend) {
        // Only input elements report an old value taken from the value attribute; any other
        // element only reports the keys sent.
        if (element.getTagName().equalsIgnoreCase("input")) {
            String oldValue = element.getAttribute(VALUE);
            // For example, keys {"abc", "d"} become "[abc, d]".
            String newValue = Arrays.toString(keysToSend);

            // Password inputs mask both the old and the new value, so typed secrets do not reach
            // the report.
            if (TYPE_PASSWORD.equals(element.getAttribute(TYPE))) {
                oldValue = "**********";
                newValue = "**********";
            }

            message = MessageFormat.format(TestDataProvider.getTestData(AllureTextEnum.ValueChange), oldValue, newValue);
            AllureUtils.startStep(message, new Parameter().setName("element").setValue(element.toString()));
        } else {
            // The array is passed as varargs, so each key sequence fills its own placeholder, {0},
            // {1} and so on.
            message = MessageFormat.format(TestDataProvider.getTestData(AllureTextEnum.SendKeys), keysToSend);
            AllureUtils.startStep(message, new Parameter().setName("element").setValue(element.toString()));
        }
    }

    @Override
    public void afterChangeValueOf(WebElement element, WebDriver driver, CharSequence[] keysToSend) {
        // Highlighting after the change lets the screenshot show the new value, with the step text
        // as the label prefix.
        addHighlightElement(element, message);
        takeScreenshot(TestDataProvider.getTestData(AllureTextEnum.ScreenshotValueChange));
        removeHighlightElement();
        AllureUtils.stopStepPassed();
        message = "";
    }

    /**
     * Injects an absolutely positioned div with id seleniumHighlight, padded around the element.
     * An element at (100,50) of size 200x30 gives left 90, top 38, width 220 and box height 40.
     * The label reads "message: " followed by the locator, or just the locator when the message is
     * empty.
     */
    private void addHighlightElement(WebElement element, String message) {
        ((JavascriptExecutor) WebDriverManager.getWebdriver())
                .executeScript(
                        "var node = document.createElement(\"div\");\n" +
                                "var childnode = document.createElement(\"div\");\n" +
                                "var textnode = document.createElement(\"span\");\n" +
                                "node.setAttribute('id','seleniumHighlight');\n" +
                                "node.style.cssText = 'position: absolute;z-index: 100000;width: '+arguments[2]+'px;" +
                                "top:'+arguments[1]+'px;left: '+arguments[0]+'px';\n" +
                                "textnode.style.cssText = 'white-space: nowrap;background: rgba(81, 203, 238, 1) !important';\n" +
                                "childnode.style.cssText = 'box-shadow: 0 0 20px rgba(81, 203, 238, 0.5) !important;" +
                                "height: '+arguments[3]+'px;" +
                                "border: 3px solid rgba(81, 203, 238, 0.5) !important;" +
                                "background: rgba(81, 203, 238, 0.5) !important;'\n" +
                                "textnode.textContent = arguments[5]+arguments[4];\n" +
                                "node.append(textnode);\n" +
                                "node.append(childnode);\n" +
                                "document.body.append(node);"
                        , element.getLocation().x - 10
                        , element.getLocation().y - 12
                        , element.getSize().width + 20
                        , element.getSize().height + 10
                        , by.toString()
                        , message.isEmpty() ? "" : message + ": ");
    }

    /**
     * The existence check means the call does nothing if no overlay is present.
     */
    private void removeHighlightElement() {
        ((JavascriptExecutor) WebDriverManager.getWebdriver())
                .executeScript(
                        "document.getElementById('seleniumHighlight') != undefined ? document.getElementById('seleniumHighlight').remove() : ''"
                );
    }

    /**
     * Allure attaches the returned bytes as a PNG named after the message argument.
     */
    @Attachment(value = "{message}", type = "image/png")
    private byte[] takeScreenshot(String message) {
        // Driver classes marked Augmentable are augmented first, so they gain the screenshot
        // capability before the cast.
        TakesScreenshot takesScreenshot =
                WebDriverManager.getWebdriver().getClass().isAnnotationPresent( Augmentable.class) ?
                        (TakesScreenshot) new Augmenter().augment(WebDriverManager.getWebdriver())
                        : (TakesScreenshot) WebDriverManager.getWebdriver();

        return takesScreenshot.getScreenshotAs(OutputType.BYTES);
    }
}
