/*
 * Shows a web test. With two browser entries it runs twice, and each run takes its own driver from
 * WebDriverManager, loads page.html from the test classpath, types into three fields and sends the
 * form.
 */
package lanraVik.ch.selenium.framework.example;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.testng.Assert;
import org.testng.annotations.Test;

import lanraVik.ch.selenium.framework.driver.WebDriverManager;

/**
 * The example web test: it runs once in each browser entry, types into the page and sends it.
 */
public class WebExample {

    @Test(webTest = true, browser = {"browser=chrome&version=156", "browser=chrome&version=stable"})
    public void sendForm() {
        WebDriver driver = WebDriverManager.getWebdriver();
        driver.get(getClass().getResource("/page.html").toString());
        driver.findElement(By.id("name")).sendKeys("Ada");
        driver.findElement(By.id("password")).sendKeys("secret");
        driver.findElement(By.id("note")).sendKeys("hello");
        driver.findElement(By.id("send")).click();
        // The page shows the name typed into the name field.
        Assert.assertEquals(driver.findElement(By.id("result")).getText(), "Sent by Ada");
        // The page must contain no seleniumHighlight element once the actions are done.
        Assert.assertTrue(driver.findElements(By.id("seleniumHighlight")).isEmpty(), "highlight left in the page");
    }
}
