/*
 * Runs each element operation against the local test page in one shared headless Chromium. The
 * tests cover locator choice, miss reports, data collection, reads, typing, clicks, pointer moves,
 * drags, scripts, waits and frame switching. Every test reloads the page and makes a fresh
 * CBrowserPage with runtime chrome, so typed text, logs and the recorded frame start over.
 * Elements are built from single-quoted JSON through the config helpers. Most tests call init
 * before use, while the wait tests pass elements that were never initialised. Pointer and drag
 * tests read coordinates back from the page's mouse log with lastAt.
 */
package com.bh.at.uiutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bh.at.iuiutils.IFrame;
import com.bh.at.iuiutils.IUiDriverElement;
import com.bh.at.iuiutils.Struct;
import com.bh.commonbaseutils.CJSONO;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;

/**
 * Elements of a web page, used through a CBrowserPage, CConfig, CUiElement and CFrame, and the
 * rules they rest on.
 */
class CUiDriverElementTest {

  /**
   * One browser serves every test; it is started once and quit after all of them.
   */
  private static WebDriver driver;
  private CBrowserPage page;

  @BeforeAll
  static void startBrowser() {
    driver = CChrome.start();
  }

  @AfterAll
  static void stopBrowser() {
    driver.quit();
  }

  @BeforeEach
  void loadPage() {
    // Reloading returns the driver to the top document, which matches the new page's null current
    // frame.
    driver.get(CChrome.PAGE_URL);
    page = new CBrowserPage(driver, "chrome");
  }

  /**
   * The config is JSON with ' for ".
   */
  private CConfig config(String json, IUiDriverElement parent, IFrame owningFrame) throws Exception {
    // No element is found ahead of time and no extra config is passed.
    return new CConfig(page, CJSONO.parse(json.replace('\'', '"')), parent, owningFrame, null, null);
  }

  private static String byId(String id) {
    // The id doubles as the element's name, so byId("form2") gives
    // {'name':'form2','/loc':['id','form2']}; these names make up the miss report's path, e.g.
    // "form2 > missing".
    return "{'name':'" + id + "','/loc':['id','" + id + "']}";
  }

  private CUiElement element(String id, IUiDriverElement parent, IFrame owningFrame) throws Exception {
    return new CUiElement(config(byId(id), parent, owningFrame));
  }

  private CUiElement element(String id) throws Exception {
    return element(id, null, null);
  }

  private CFrame frame(String id, IFrame owningFrame) throws Exception {
    // A frame has no parent element; owningFrame is the frame that contains it, or null at the
    // top.
    return new CFrame(config(byId(id), null, owningFrame));
  }

  private String idFound(String json) throws Exception {
    // A timeout of 0 returns at once on a miss, and the miss gives null here instead of an id.
    IUiDriverElement found = new CUiElement(config(json, null, null)).init(0);
    return found.elementExists() ? found.getAttribute("id") : null;
  }

  private static int[] lastAt(String log, String event) {
    // The lookahead accepts a match only when no later entry for the same event follows, so the
    // last one wins. For the log "mousemove:pad@1,2 mousemove:pad@5,6 ", the first match is
    // followed by another mousemove and fails, and the second gives {5, 6}. The pattern needs a
    // space after the y value, which is why callers append " ".
    Matcher m = Pattern.compile(event + ":\\w*@(\\d+),(\\d+) (?!.*" + event + ")").matcher(log);
    assertTrue(m.find(), log);
    return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
  }

  @Test
  void findsAnElementFromItsConfig() throws Exception {
    // Under runtime chrome the "chrome/loc" key beats "/loc", so btn is found even though "/loc"
    // points at log.
    IUiDriverElement btn = new CUiElement(config("{'name':'btn','chrome/loc':['id','btn'],'/loc':['id','log']}", null, null)).init(2);
    assertTrue(btn.elementExists());
    assertEquals("Press", btn.getText());
    // A miss does not throw; the element just reports that it does not exist.
    assertFalse(element("missing").init(0).elementExists());
  }

  @Test
  void locatorFollowsTheRuntimeThenTheStrategy() throws Exception {
    // With runtime "a/b" the keys are tried as "a/b/loc", then "a/loc", then "/loc". The line with
    // 'b/loc' shows that "b/loc" is never tried, because only leading parts of the runtime count.
    page = new CBrowserPage(driver, "a/b");
    assertEquals("btn", idFound("{'a/b/loc':['id','btn'],'a/loc':['id','log'],'/loc':['id','log']}"));
    assertEquals("btn", idFound("{'a/loc':['id','btn'],'/loc':['id','log']}"));
    assertEquals("btn", idFound("{'b/loc':['id','log'],'/loc':['id','btn']}"));
    assertEquals("name", idFound("{'/loc':['class','field']}"));
    assertEquals("name", idFound("{'/loc':['name','nm']}"));
    // The Java \\' becomes \' and then \", so the JSON string holds //button[text()="Press"].
    assertEquals("btn", idFound("{'/loc':['xpath','//button[text()=\\'Press\\']']}"));
    assertEquals("form2", idFound("{'/loc':['css','body > form + form']}"));
    assertEquals("name", idFound("{'/loc':['tag','input']}"));
    // An unknown strategy such as 'other' is expected to be treated as an id.
    assertEquals("btn", idFound("{'/loc':['other','btn']}"));
    // Under a parent, only the parent's subtree is searched.
    String label = "{'name':'lbl','/loc':['class','lbl']}";
    assertEquals("one", new CUiElement(config(label, null, null)).init(0).getText());
    assertEquals("two", new CUiElement(config(label, element("form2").init(0), null)).init(0).getText());
  }

  @Test
  void aMissReportsThePath() throws Exception {
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setErr(new PrintStream(out, true));
    try {
      // form2 is initialised, so the report shows the path, the chained locators and the parent's
      // CSS path.
      element("missing", element("form2").init(0), null).init(0);
      CFrame f1 = frame("f1", null);
      f1.init(0);
      // fin lives in frame f1, so the report names the current frame and starts its path with
      // "Frame: f1".
      element("missing", element("fin", null, f1).init(0), null).init(0);
      // form1 is never initialised, which the report points out.
      element("missing", element("form1"), null).init(0);
    } finally {
      System.setErr(err);
    }
    String report = out.toString();
    assertTrue(report.contains("We are in trouble did not find element eventually throw an exception >By.id: missing\n"
      + "Current Frame is No Frame\nform2 > missing\nBy.id: form2 > By.id: missing\nParent CSS Path: html body form#form2 "), report);
    assertTrue(report.contains("Current Frame is f1\nFrame: f1 > fin > missing\nBy.id: f1 > By.id: fin > By.id: missing\n"
      + "Parent CSS Path: html body input#fin "), report);
    assertTrue(report.contains("Did you forget to initialize parent"), report);
  }

  @Test
  void collectsTheConfiguredData() throws Exception {
    CUiElement name = new CUiElement(config("{'name':'name','/loc':['id','name'],'attributes':['value','name'],'styles':['color']}", null, null));
    name.init();
    // collectData returns the element itself, which lets the chain go on.
    assertSame(name, name.collectData());
    assertEquals(Map.of("value", "start", "name", "nm"), name.attributes);
    // Styles come back as Chrome computes them, so a red colour reads as rgba(255, 0, 0, 1).
    assertEquals(Map.of("color", "rgba(255, 0, 0, 1)"), name.styles);
    CUiElement btn = element("btn");
    btn.init().collectData();
    assertEquals("Press", btn.getTextValue());
    // A missing element gives null from collectData instead of itself.
    assertNull(element("missing").init(0).collectData());
  }

  @Test
  void readsTheElement() throws Exception {
    IUiDriverElement name = element("name").init();
    assertEquals("start", name.getValue());
    assertEquals("nm", name.getAttribute("name"));
    assertEquals("rgba(255, 0, 0, 1)", name.getStyle("color"));
    assertEquals("input", name.getTagName());
    assertTrue(name.isDisplayed());
    // The static form checks an element passed in; the element with id hidden reads as not
    // displayed.
    assertFalse(CUiDriverElement.isDisplayed(element("hidden").init()));
    // The element with id late starts disabled; waitsForTheElement waits for it to become enabled.
    assertFalse(element("late").init().isEnabled());
    Struct.Rectangle rect = element("pad").init().getRect();
    assertEquals(100, rect.width);
    assertEquals(100, rect.height);
    assertEquals(3, name.setDefaultTimeout(3).getDefTimeout());
  }

  @Test
  void typesIntoTheElement() throws Exception {
    IUiDriverElement name = element("name").init();
    assertEquals("abc", name.clearText().sendKeys("abc").getValue());
    assertEquals("", name.deleteText().getValue());
    // getKeySeq turns a key name into the sequence sendKeys types, and the page records the
    // pressed key in data-key.
    name.sendKeys(name.getKeySeq("ENTER"));
    assertEquals("Enter", name.getAttribute("data-key"));
  }

  @Test
  void clicksAndRunsTheClickAction() throws Exception {
    AtomicInteger actions = new AtomicInteger();
    IUiDriverElement btn = element("btn").init().setClickAction(actions::incrementAndGet);
    // Each of these three clicks runs the click action once.
    btn.click().clickAt(2, 2).jsClick();
    // getText drops the log's trailing space, so one is added back before comparing.
    assertEquals("click click click ", element("log").init().getText() + " ");
    btn.doubleClick().contextClick();
    assertTrue(element("log").init().getText().endsWith("dbl ctx"));
    // The count stays at 3 after doubleClick and contextClick, so those two do not run the click
    // action.
    assertEquals(3, actions.get());
  }

  @Test
  void movesThePointer() throws Exception {
    IUiDriverElement pad = element("pad").init();
    IUiDriverElement mouse = element("mouse").init();
    // Pressing and releasing on pad should log a mousedown and then a mouseup on pad.
    pad.clickAndHold().release();
    assertTrue(mouse.getText().matches(".*mousedown:pad@\\S+ mouseup:pad@.*"), mouse.getText());
    // moveByOffset(0, 0) logs a mousemove at the point moveTo() reached, which becomes the
    // reference point.
    pad.moveTo().pause(50).moveByOffset(0, 0);
    int[] center = lastAt(mouse.getText() + " ", "mousemove");
    pad.moveTo(10, 5);
    int[] at = lastAt(mouse.getText() + " ", "mousemove");
    // moveTo(10, 5) is measured from where moveTo() landed, so it logs 10 and 5 further on.
    assertEquals(10, at[0] - center[0]);
    assertEquals(5, at[1] - center[1]);
    pad.moveByOffset(-20, 7);
    int[] by = lastAt(mouse.getText() + " ", "mousemove");
    // moveByOffset is relative to the pointer's last position, here -20 and 7 from the moveTo(10,
    // 5) point.
    assertEquals(-20, by[0] - at[0]);
    assertEquals(7, by[1] - at[1]);
  }

  @Test
  void dragsWithTheDriver() throws Exception {
    IUiDriverElement knob = element("knob").init();
    IUiDriverElement mouse = element("mouse").init();
    knob.dragAndDrop(element("well").init());
    // The press lands on knob and the release on well.
    assertTrue(mouse.getText().matches("mousedown:knob@\\S+ mouseup:well@.*"), mouse.getText());
    knob.dragAndDropBy(30, 10);
    String log = mouse.getText() + " ";
    int[] down = lastAt(log, "mousedown");
    int[] up = lastAt(log, "mouseup");
    // The release is 30 right of and 10 below the press.
    assertEquals(30, up[0] - down[0]);
    assertEquals(10, up[1] - down[1]);
  }

  @Test
  void dragsByScript() throws Exception {
    IUiDriverElement src = element("src").init();
    IUiDriverElement dst = element("dst").init();
    src.dnd(dst);
    // The script drag carries the payload to dst, which shows "got:payload".
    assertEquals("got:payload", dst.getText());
    Struct.Rectangle from = src.getRect();
    Struct.Rectangle to = dst.getRect();
    // dst's text is cleared so that each of the next drops has to write it again.
    dst.jsExecuteScript("arguments[0].textContent = '';");
    // dndTo takes page coordinates; to.x + 5 and to.y + 5 aim 5 px inside dst's corner.
    src.dndTo(to.x + 5, to.y + 5);
    assertEquals("got:payload", dst.getText());
    dst.jsExecuteScript("arguments[0].textContent = '';");
    // The offset is the distance between the two corners plus 5; e.g. corners at (10,10) and
    // (200,50) give (195,45).
    src.dndBy(to.x - from.x + 5, to.y - from.y + 5);
    assertEquals("got:payload", dst.getText());
  }

  @Test
  void runsScriptOnTheElement() throws Exception {
    IUiDriverElement btn = element("btn").init();
    // The extra args reach the script as one array in arguments[1], so "x" and 2L read as
    // arguments[1][0] and a length of 2.
    assertEquals("btn:x,2", btn.jsExecuteScript("return arguments[0].id + ':' + arguments[1][0] + ',' + arguments[1].length;", "x", 2L));
    // jsExecuteMethod calls the method on the element; the DOMRect comes back as a Map.
    Map<String, Object> rect = (Map<String, Object>) btn.jsExecuteMethod("getBoundingClientRect()");
    assertEquals(btn.getRect().width, ((Number) rect.get("width")).intValue());
    btn.highlight();
    assertTrue(btn.getAttribute("style").contains("yellow"));
    element("bottom").init().scrollintoview();
    // A scroll of more than 1000 px shows that scrollintoview reached the far-down element.
    assertTrue(((Number) btn.jsExecuteScript("return window.scrollY;")).intValue() > 1000);
  }

  @Test
  void waitsForTheElement() throws Exception {
    // The wait methods are used here on elements that were never initialised.
    IUiDriverElement delayed = element("delayed");
    assertTrue(delayed.waitForElementTobeDisplayed(5));
    assertTrue(delayed.textToBePresent("ready", 5));
    assertTrue(element("late").waitForElementTobeEnabled(5));
    // This step has no assertion; it passes when the wait returns without throwing.
    element("vanish").waitForElementToDisappear(5);
    assertTrue(delayed.waitForRefresh(1));
    assertFalse(element("hidden").waitForElementTobeDisplayed(1));
    // textToBePresent throws TimeoutException when the text never appears, instead of returning
    // false.
    assertThrows(TimeoutException.class, () -> delayed.textToBePresent("never", 1));
  }

  @Test
  void waitsForTheElementToBeReplaced() throws Exception {
    IUiDriverElement box = element("box").init();
    element("replace").init().click();
    long begin = System.currentTimeMillis();
    // The wait ends once the replacement is seen, well inside its 20-second limit.
    assertTrue(box.waitForRefreshEx(20));
    assertTrue(System.currentTimeMillis() - begin < 5000);
    // data-gen 2 shows that box now reads the new node.
    assertEquals("2", box.getAttribute("data-gen"));
  }

  @Test
  void waitsEndOnTrueOrAValueElseGiveTheLastResult() throws Exception {
    AtomicInteger polls = new AtomicInteger();
    // waitfunc passes polls to the check on each poll, and a null result keeps it polling. Polls 1
    // and 2 give null and poll 3 gives "done", which is returned.
    assertEquals("done", CUiDriverElement.waitfunc(5, polls, p -> (p.incrementAndGet() < 3) ? null : "done"));
    assertEquals(3, polls.get());
    // polls goes on from 3: poll 4 gives false and poll 5 gives true, which ends the wait with
    // TRUE.
    assertEquals(Boolean.TRUE, element("btn").waitUntil(() -> polls.incrementAndGet() >= 5, 5));
    assertEquals(5, polls.get());
    long begin = System.currentTimeMillis();
    // A check that stays false runs until the one-second limit and returns FALSE.
    assertEquals(Boolean.FALSE, element("btn").waitUntil(() -> false, 1));
    assertTrue(System.currentTimeMillis() - begin >= 1000);
    // A check that throws on every poll still ends at the deadline, with null.
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
      assertNull(CUiDriverElement.waitfunc(1, polls, p -> p.get() / 0));
      assertNull(element("btn").waitUntil(() -> polls.get() / 0, 1));
    });
  }

  @Test
  void worksInsideFrames() throws Exception {
    CFrame f1 = frame("f1", null);
    // f2 sits inside f1, while f3 sits in the top document.
    CFrame f2 = frame("f2", f1);
    CFrame f3 = frame("f3", null);
    // deep and deep3 share the id "deep"; only their frames tell them apart.
    IUiDriverElement deep = element("deep", null, f2);
    IUiDriverElement fin = element("fin", null, f1);
    IUiDriverElement deep3 = element("deep", null, f3);
    IUiDriverElement btn = element("btn").init();
    f1.init();
    f2.init();
    f3.init();
    // Using deep switches the driver into f1 and then f2 and records f2 as the current frame.
    assertEquals("in f2", deep.init().getText());
    assertSame(f2, page.currentFrame);
    assertEquals("in f3", deep3.init().getText());
    assertEquals("in f1", fin.init().getValue());
    assertEquals("in f2", deep.getText());
    // btn has no frame, so reading it returns the driver to the top document and clears the
    // recorded frame.
    assertEquals("Press", btn.getText());
    assertNull(page.currentFrame);
    assertEquals("in f3", deep3.getText());
    assertEquals("in f1", fin.getValue());
    assertSame(f1, page.currentFrame);
    // The driver is switched only when the element's frame differs from the page's current one.
    driver.switchTo().defaultContent();
    // The page still records f1, so reading fin does not switch frames, runs in the top document,
    // and throws.
    assertThrows(WebDriverException.class, fin::getValue);
  }
}
