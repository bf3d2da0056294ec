/*
 * Unit tests drive the booby_foot Processing sketch without a window: they set its mouse and key
 * fields, call its event handlers directly, and then check its public state. Each test starts from
 * a fresh sketch sized 1200 x 800 with setup already run. Most tests first load a temporary folder
 * of blank 600 x 400 PNGs through folderSelected, since nodes, boxes and the shift only have
 * values to check once a photo is open. The helpers turn image positions into screen positions
 * using the sketch's shift, and outputSelected is checked against the CSV it writes.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PConstants;
import processing.core.PImage;

// Drives the sketch headless through the handlers Processing calls, in a 1200 x 800 window.
class booby_footTest {
  @TempDir
  Path dir;
  booby_foot sketch;

  @BeforeEach
  void start() {
    sketch = new booby_foot();
    sketch.width = 1200;
    sketch.height = 800;
    sketch.sketchPath();
    sketch.setup();
  }

  // A folder of 600 x 400 PNGs, named after its first photo
  File folder(String... names) throws Exception {
    // The folder is named after its first photo plus "_dir", so calls with different first names
    // never collide inside one test's temp directory.
    File folder = dir.resolve(names[0] + "_dir").toFile();
    folder.mkdir();
    for (String name : names) {
      ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", new File(folder, name));
    }
    return folder;
  }

  void press(float x, float y) {
    sketch.mouseX = (int) x;
    sketch.mouseY = (int) y;
    sketch.mousePressed();
  }

  void drag(int x, int y) {
    // The previous mouse fields are copied from the current ones before moving, so the handler
    // sees each step as a difference; the panning test depends on this.
    sketch.pmouseX = sketch.mouseX;
    sketch.pmouseY = sketch.mouseY;
    sketch.mouseX = x;
    sketch.mouseY = y;
    sketch.mouseDragged();
  }

  void type(char... keys) {
    for (char key : keys) {
      sketch.key = key;
      sketch.keyPressed();
    }
  }

  void pressNode(booby_foot.Node node) {
    // Node positions are in image pixels, and adding the shift gives the screen point where the
    // node is drawn.
    press(node.pos.x + sketch.shift.x, node.pos.y + sketch.shift.y);
  }

  @Test
  void photoFolderShowsFirstPhotoCentredWithPrefixedNodes() throws Exception {
    String[][] cases = { { "foot_L1.png", "l" }, { "foot_R1.png", "r" }, { "foot_x1.png", "?" } };
    for (String[] c : cases) {
      sketch.folderSelected(folder(c[0]));
      assertEquals(600, sketch.currentImage.width);
      assertEquals(16, sketch.nodes.length);
      assertEquals(13, sketch.boxes.length);
      assertEquals(c[1] + "Heel", sketch.nodes[0].label);
      assertEquals(c[1] + "CalA4", sketch.nodes[15].label);
      // The photo is centred: (1200 - 600) / 2 = 300 and (800 - 400) / 2 = 200.
      assertEquals(300, sketch.shift.x);
      assertEquals(200, sketch.shift.y);
    }
    // Only image files are photos, and a folder without any keeps the photos already open
    File mixed = folder("foot_L2.png");
    Files.writeString(mixed.toPath().resolve("notes.txt"), "x");
    new File(mixed, "sub").mkdir();
    sketch.folderSelected(mixed);
    assertEquals(1, sketch.files.length);
    sketch.folderSelected(new File(mixed, "sub"));
    assertEquals("foot_L2.png", sketch.files[0].getName());
  }

  @Test
  void dragMovesSelectedNodeAndKeepsItOnThePhoto() throws Exception {
    sketch.folderSelected(folder("foot_L1.png"));
    booby_foot.Node node = sketch.nodes[1];
    float x = node.pos.x, y = node.pos.y;
    pressNode(node);
    assertSame(node, sketch.activeNode);
    assertTrue(node.active);
    drag(sketch.mouseX + 10, sketch.mouseY + 20);
    assertEquals(x + 10, node.pos.x);
    assertEquals(y + 20, node.pos.y);
    // The node is clamped to the photo, so x stops at the width 600 and y stops at 0.
    drag(5000, -5000);
    assertEquals(600, node.pos.x);
    assertEquals(0, node.pos.y);
  }

  @Test
  void dragOnEmptySpacePansAndDropsTheSelection() throws Exception {
    sketch.folderSelected(folder("foot_L1.png"));
    booby_foot.Node node = sketch.nodes[0];
    float x = node.pos.x;
    pressNode(node);
    press(1150, 790);
    assertNull(sketch.activeNode);
    assertFalse(node.active);
    drag(1130, 760);
    // The pan follows the drag step: 300 + (1130 - 1150) = 280 and 200 + (760 - 790) = 170, while
    // the node keeps its image position.
    assertEquals(280, sketch.shift.x);
    assertEquals(170, sketch.shift.y);
    assertEquals(x, node.pos.x);
  }

  @Test
  void typingKeepsOnlyTheKeysEachBoxTakes() throws Exception {
    sketch.folderSelected(folder("foot_L1.png"));
    press(20, 160);
    assertSame(sketch.boxes[0], sketch.activeBox);
    // Box 0 keeps letters and digits and drops the comma and the space.
    type('a', 'B', '1', ',', ' ');
    assertEquals("aB1", sketch.boxes[0].contents);
    press(20, 210);
    assertFalse(sketch.boxes[0].active);
    // Box 1 takes only digits, so the x is dropped and backspace removes the 2.
    type('4', 'x', '2', PConstants.BACKSPACE);
    assertEquals("4", sketch.boxes[1].contents);
    type(PConstants.BACKSPACE, PConstants.BACKSPACE);
    assertEquals("", sketch.boxes[1].contents);
  }

  @Test
  void nextImageStoresTheRowLeftAndStopsAtTheLast() throws Exception {
    // With no folder opened, pressing the next button at (20, 780) stores nothing.
    press(20, 780);
    assertTrue(sketch.data.isEmpty());

    sketch.folderSelected(folder("foot_L1.png", "foot_R2.png", "foot_x3.png"));
    String first = sketch.files[0].getName();
    float y = sketch.nodes[0].pos.y;
    pressNode(sketch.nodes[0]);
    drag(sketch.mouseX, sketch.mouseY + 5);
    press(20, 160);
    type('u', '1');
    press(20, 210);
    type('7');

    press(20, 780);
    assertEquals(1, sketch.data.size());
    assertTrue(sketch.data.get(0).startsWith(first + ","));
    assertTrue(sketch.data.get(0).contains("," + (y + 5) + ","));
    // There are 13 box columns: u1, 7, eleven empty fields, and a trailing comma.
    assertTrue(sketch.data.get(0).endsWith(",u1,7,,,,,,,,,,,,"));
    assertEquals(1, sketch.currentImageIndex);
    // On the next photo, nodes return to their starting places, box 0 keeps its text and box 1 is
    // cleared.
    assertEquals(y, sketch.nodes[0].pos.y);
    assertEquals("u1", sketch.boxes[0].contents);
    assertEquals("", sketch.boxes[1].contents);

    press(20, 780);
    PImage last = sketch.currentImage;
    // On the last photo, the press stores no row and does not advance.
    press(20, 780);
    assertEquals(2, sketch.data.size());
    assertEquals(2, sketch.currentImageIndex);
    assertSame(last, sketch.currentImage);
  }

  @Test
  void saveDataWritesHeaderStoredRowsAndCurrentRow() throws Exception {
    sketch.folderSelected(folder("foot_L1.png", "foot_R2.png"));
    press(20, 160);
    type('u', '1');
    press(20, 780);
    File out = dir.resolve("out.csv").toFile();
    sketch.outputSelected(out);

    List<String> lines = Files.readAllLines(out.toPath());
    // The lines are the header, the one stored row, and the unstored row for the photo on screen.
    assertEquals(3, lines.size());
    String header = lines.get(0);
    assertTrue(header.startsWith("File,Datetime," + sketch.nodes[0].label + "X," + sketch.nodes[0].label + "Y,"));
    assertTrue(header.endsWith(",User,HeelX,HeelY,D1X,D1Y,D2X,D2Y,D3X,D3Y,D4aX,D4aY,D4bX,D4bY,"));
    for (int i = 1; i < 3; i++) {
      String[] row = lines.get(i).split(",", -1);
      assertEquals(header.split(",", -1).length, row.length);
      assertEquals(sketch.files[i - 1].getName(), row[0]);
      assertTrue(row[1].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), row[1]);
      // Column 34 is the first box: 2 leading columns plus 16 nodes times X and Y gives 34.
      assertEquals("u1", row[34]);
    }

    sketch.outputSelected(null);
    // A null choice writes no new file, so out.csv stays the only file, since the photo folders
    // are directories.
    assertEquals(1, dir.toFile().listFiles(File::isFile).length);
  }
}
