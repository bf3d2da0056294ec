/*
 * Lets a user step through a folder of foot photos, drag sixteen labelled marker nodes onto each
 * one and type numbers into side-panel boxes, then write the results to a CSV file. The mouse and
 * key handlers change the shared nodes, boxes and view offset and raise updateNextFrame, and draw
 * repaints only when that flag is set. Node positions are kept in image coordinates and offset on
 * screen by shift, while the panel, boxes and buttons stay in window coordinates. Choosing a
 * folder loads the first image and calls reset, each Next Image press stores a row in data and
 * loads the following image, and Save Data writes a header, the stored rows and the current row.
 */
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;

/*
TODO:
CALIPER focus button or cycle through nodes with arrow key?
*/

public class booby_foot extends PApplet {

  /**
   * Images found in the chosen folder, in listing order; null until a folder with at least one
   * image is picked, which next and getDataString check before indexing.
   */
  File[] files;
  /**
   * Empty until reset fills it; this order sets the column order of both the header and every data
   * row.
   */
  Node[] nodes;
  TextBox[] boxes;
  PImage currentImage;
  /**
   * Index into files of the shown image; next never leaves it past the last file.
   */
  int currentImageIndex;

  // The currently selected node/textbox
  Node activeNode;
  TextBox activeBox;

  // Buttons for tool operation
  Button inputButton;
  Button outputButton;
  Button nextButton;

  /**
   * Width of the grey side panel; reset also uses it to place the starting nodes.
   */
  int sidePaneWidth = 155;
  /**
   * Offset from image coordinates to window coordinates; reset centres the image with it and
   * dragging empty space pans by changing it.
   */
  PVector shift;

  /**
   * Raised by every handler that changes state so draw repaints once on the next frame.
   */
  boolean updateNextFrame = false;

  // Rows collected for images that have already been passed
  ArrayList<String> data = new ArrayList<>();

  /**
   * Creates the buttons and empty arrays so update and the handlers can loop before any folder is
   * chosen; the Next button sits 40 pixels above the bottom, at 760 in the 800-high window.
   */
  public void setup() {
    inputButton = new Button(new PVector(10, 10), "Photo Folder");
    outputButton = new Button(new PVector(10, 50), "Save Data");
    nextButton = new Button(new PVector(10, height - 40), "Next Image");
    boxes = new TextBox[0];
    nodes = new Node[0];
    shift = new PVector(0, 0);
    updateNextFrame = true;
  }

  /**
   * Paints a full frame: image and nodes under the shift translation first, then the panel, boxes
   * and buttons on top, so the panel hides any node lying behind it.
   */
  public void update() {
    background(100);

    // Shift into the image coordinate space
    pushMatrix();
    translate(shift.x, shift.y);

    if (currentImage != null) {
      image(currentImage, 0, 0);
    }

    for (Node node : nodes) {
      node.display();
    }

    // Back out of image co-ordinate space
    popMatrix();

    // Side panel
    fill(200);
    stroke(200);
    rect(0, 0, sidePaneWidth, height);
    for (TextBox box : boxes) {
      box.display();
    }

    inputButton.display();
    outputButton.display();
    nextButton.display();
  }

  // Reset all nodes and text boxes
  public void reset() {
    // Middle of the foot
    int x = sidePaneWidth + (currentImage.width - sidePaneWidth)/2;
    int y = currentImage.height/2;

    // Determine filename prefix: Right or left foot
    String prefix = "?";
    String fileName = files[currentImageIndex].getName();
    // Character 5 of the file name picks the foot side; a shorter name or any other letter leaves
    // the "?" prefix on every node label.
    if (fileName.length() > 5 && fileName.charAt(5) == 'L') {
      prefix = "l";
    } 
    if (fileName.length() > 5 && fileName.charAt(5) == 'R') {
      prefix = "r";
    }

    // Foot line nodes start above the centre and caliper nodes below it, 20 pixels apart.
    nodes = new Node[16];
    // Foot line nodes
    nodes[0] = new Node(new PVector(x, y - 160), color(0, 255, 0), prefix + "Heel");
    nodes[1] = new Node(new PVector(x, y - 140), color(0, 255, 0), prefix + "D1");
    nodes[2] = new Node(new PVector(x, y - 120), color(0, 255, 0), prefix + "D2");
    nodes[3] = new Node(new PVector(x, y - 100), color(0, 255, 0), prefix + "D3");
    nodes[4] = new Node(new PVector(x, y - 80), color(0, 255, 0), prefix + "D4a");
    nodes[5] = new Node(new PVector(x, y - 60), color(0, 255, 0), prefix + "D4b");

    // Caliper nodes
    nodes[6] = new Node(new PVector(x, y + 60), color(255, 255, 0), prefix + "CalHeel");
    nodes[7] = new Node(new PVector(x, y + 80), color(255, 255, 0), prefix + "CalD1");
    nodes[8] = new Node(new PVector(x, y + 100), color(255, 255, 0), prefix + "CalD2");
    nodes[9] = new Node(new PVector(x, y + 120), color(255, 255, 0), prefix + "CalD3");
    nodes[10] = new Node(new PVector(x, y + 140), color(255, 255, 0), prefix + "CalD4a");
    nodes[11] = new Node(new PVector(x, y + 160), color(255, 255, 0), prefix + "CalD4b");

    // Caliper box corners
    nodes[12] = new Node(new PVector(x - width/3, y + height/3), color(255, 255, 0), prefix + "CalA1");
    nodes[13] = new Node(new PVector(x + width/3, y + height/3), color(255, 255, 0), prefix + "CalA2");
    nodes[14] = new Node(new PVector(x + width/3, y - height/3), color(255, 255, 0), prefix + "CalA3");
    nodes[15] = new Node(new PVector(x - width/3, y - height/3), color(255, 255, 0), prefix + "CalA4");

    activeNode = null;
    // Carries the typed user ID over to the new box set; every other box starts empty.
    String user = "";
    if (boxes != null && boxes.length > 0 && boxes[0] != null) {
      user = boxes[0].contents;
    }
    boxes = new TextBox[13];

    // First box is user ID
    boxes[0] = new TextBox(new PVector(10, 150), sidePaneWidth-20, "User");
    boxes[0].numeric = false;
    boxes[0].contents = user;

    String[] labels = new String[] { "Heel", "D1", "D2", "D3", "D4a", "D4b" };
    int i = 1;
    for (String label : labels) {
      // Boxes go two to a row, X at left and Y at right: i runs 1, 3, ..., 11, so i/2 gives rows 0
      // to 5 and y from 200 to 450.
      int boxY = 200+(i/2)*50;
      boxes[i] = new TextBox(new PVector(5, boxY), 70, label + "X");
      boxes[i+1] = new TextBox(new PVector(80, boxY), 70, label + "Y");
      i += 2;
    }

    if (currentImage != null) {
      // Centres the image in the window and undoes any panning; an 800-wide image in the 1200
      // window gives shift.x = 200.
      shift = new PVector(width/2-currentImage.width/2, height/2-currentImage.height/2);
    } else {
      shift = new PVector(0, 0);
    }
  }

  public void mousePressed() {
    // Nodes are tested first, then boxes, then buttons; selecting one kind clears the other, so at
    // most one node or one box is active.
    boolean found = false;
    for (Node node : nodes) {
      // Check if a node is hit
      if (node.hit(new PVector(mouseX - shift.x, mouseY - shift.y))) {
        if (activeNode != null) {
          activeNode.active = false;
        }
        if (activeBox != null) {
          activeBox.active = false;
          activeBox = null;
        }
        activeNode = node;
        node.active = true;
        found = true;
        break;
      }
    }
    if (!found) {
      // Check if a text box is hit
      for (TextBox box : boxes) {
        if (box.hit(new PVector(mouseX, mouseY))) {
          if (activeBox != null) {
            activeBox.active = false;
          }
          if (activeNode != null) {
            activeNode.active = false;
            activeNode = null;
          }
          activeBox = box;
          box.active = true;
          found = true;
          break;
        }
      }
    }

    // A button hit leaves found false, so the block below also clears any selection.
    if (!found) {
      PVector pos = new PVector(mouseX, mouseY);
      // Check if a button is hit
      if (inputButton.hit(pos)) {
        selectFolder("Select a folder to process:", "folderSelected");
      } else if (outputButton.hit(pos)) {
        selectOutput("Choose where to save the data:", "outputSelected");
      } else if (nextButton.hit(pos)) {
        next();
      }
    }

    if (!found) {
      if (activeNode != null) {
        activeNode.active = false;
        activeNode = null;
      }
      if (activeBox != null) {
        activeBox.active = false;
        activeBox = null;
      }
    }
    updateNextFrame = true;
  }

  /**
   * Callback named by string in selectFolder; a cancelled dialog passes null and nothing changes.
   */
  public void folderSelected(File selection) {
    if (selection != null) {
      String pictureDirectory = selection.getAbsolutePath();
      // Every file that loadImage reads is taken as an image in list order. A folder without one
      // leaves the current images as they are.
      File[] images = listFiles(pictureDirectory, "files", "extensions=jpg,jpeg,png,gif,bmp,tif,tiff,wbmp,tga");
      if (images.length == 0) {
        return;
      }
      files = images;

      currentImage = loadImage(files[0].getAbsolutePath());
      // Set before reset because reset reads files[currentImageIndex] to pick the foot side.
      currentImageIndex = 0;
      reset();
      updateNextFrame = true;
    }
  }

  /**
   * Header and rows come from the same node and box order and each ends with a trailing comma, so
   * the columns match. The current row is written but not added to data, so saving again does not
   * duplicate it; with no folder loaded the header is only File and Datetime and the last line is
   * empty.
   */
  public void outputSelected(File selection) {
    if (selection != null) {
      PrintWriter output = createWriter(selection.getAbsolutePath());
      // Write header labels
      String header = "File,Datetime,";
      for (Node node : nodes) {
        header += node.label + "X" + ",";
        header += node.label + "Y" + ",";
      }
      for (TextBox box : boxes) {
        header += box.label + ",";
      }
      output.println(header);

      for (String row : data) {
        output.println(row);
      }
      output.println(getDataString());
      output.flush();
      output.close();
    }
  }

  public void next() {
    if (files == null) {
      return;
    }
    // The row is taken before the index moves. On the last image the index is restored and the row
    // dropped, so that image reaches the file only through the current row written on save.
    String row = getDataString();
    currentImageIndex++;
    if (currentImageIndex >= files.length) {
      currentImageIndex--;
      return;
    }
    data.add(row);

    currentImage = loadImage(files[currentImageIndex].getAbsolutePath());
    reset();

    updateNextFrame = true;
  }

  public void keyPressed() {
    // Numeric boxes accept only the digits 0 to 9 and the User box accepts letters and digits, so
    // keys such as a minus sign or decimal point are ignored.
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
    if (this.activeBox != null) {
      if (key == BACKSPACE) {
        // Backspace on an empty box does nothing.
        if (this.activeBox.contents.length() > 0) {
          this.activeBox.contents = this.activeBox.contents.substring(0, this.activeBox.contents.length() - 1);
        }
      } else if ((this.activeBox.numeric && key >= '0' && key <= '9') ||
        (!this.activeBox.numeric && alphabet.indexOf(key) >= 0)) {
        this.activeBox.contents += key;
      }
    }
    updateNextFrame = true;
  }

  public void mouseDragged() {
    if (activeNode != null) {
      // A selected node is held inside the image, 0 to width and 0 to height in image coordinates;
      // nodes exist only after an image is loaded, so currentImage is set here.
      activeNode.pos = new PVector(constrain(mouseX - shift.x, 0, currentImage.width), 
        constrain(mouseY - shift.y, 0, currentImage.height));
    } else {
      // With no node selected the drag pans the view by the mouse movement since the last frame.
      shift.x += mouseX - pmouseX;
      shift.y += mouseY - pmouseY;
    }
    updateNextFrame = true;
  }

  /**
   * Builds one CSV row: file name, date-time, x and y of each node as floats, then each box's
   * contents in box order; with no folder it returns an empty string.
   */
  public String getDataString() {
    if (files == null) {
      return "";
    }
    println("file:" + files[currentImageIndex].getName());
    // File, datetime
    String res = "";
    res += files[currentImageIndex].getName() + ",";
    res += getDatetime() + ",";
    for (Node node : nodes) {
      res += node.pos.x + "," + node.pos.y + ",";
    }
    for (TextBox box : boxes) {
      res += box.contents + ",";
    }
    return res;
  }

  // Pad a 0 in front of numbers below 10
  // Gets an integer as input, returns a string 
  public String zpad(int n) {
    // 7 gives "07", 12 gives "12".
    if (n < 10) {
      return "0" + n;
    } else {
      return "" + n;
    }
  }

  /**
   * Local clock formatted as year-MM-dd HH:mm:ss.
   */
  public String getDatetime() {
    return year() + "-" + zpad(month()) + "-" + zpad(day()) + " " + zpad(hour()) + ":" + zpad(minute()) + ":" + zpad(second());
  }

  // Only redraw when something has changed
  public void draw() {
    if (updateNextFrame) {
      update();
      updateNextFrame = false;
    }
  }

  // Very simple button GUI objects
  class Button {
    PVector pos;
    String label;
    int buttonWidth;
    int buttonHeight;
    boolean active;

    /**
     * pos is the top-left corner; size is fixed at 100 by 30.
     */
    Button(PVector pos, String label) {
      this.pos = pos;
      this.label = label;
      this.buttonWidth = 100;
      this.buttonHeight = 30;
    }

    public void display() {
      fill(255);
      if (this.active) {
        fill(255, 255, 0);
      }
      rect(this.pos.x, this.pos.y, this.buttonWidth, this.buttonHeight);

      stroke(0);
      fill(0);
      textSize(12);
      text(this.label, this.pos.x + 5, this.pos.y + this.buttonHeight - 8);
    }

    /**
     * Strict comparisons leave the border pixels outside the button.
     */
    public boolean hit(PVector click) {
      if (click.x > this.pos.x && click.x < this.pos.x + this.buttonWidth && click.y > this.pos.y
        && click.y < this.pos.y + this.buttonHeight) {
        return true;
      } else {
        return false;
      }
    }
  }

  class Node {
    PVector pos;
    float displayRadius;
    float clickRadius;
    int col;
    String label;
    boolean active;

    Node(PVector pos, int col, String label) {
      this.pos = pos;
      this.col = col;
      this.label = label;
      // Passed to ellipse as width and height, so 5 ends up as the drawn diameter.
      this.displayRadius = 5;
      this.clickRadius = 10;
      this.active = false;
    }

    public void display() {
      fill(this.col);
      stroke(0);
      float rad = this.displayRadius;
      textSize(12);
      if (this.active) {
        // An active node grows to 6 and its label to 16 point.
        rad *= 1.2f;
        textSize(16);
      }
      ellipse(this.pos.x, this.pos.y, rad, rad);

      // Draw a black border around the letters, then append the actual color letter on top
      fill(0);
      // Twenty-five black copies shifted up to 2 pixels each way form an outline behind the
      // coloured label.
      for (int x = -2; x <= 2; x++) {
        for (int y = -2; y <= 2; y++) {
          // The label is offset 0.8 of rad, 4 pixels normally and 4.8 when active.
          text(this.label, this.pos.x + rad*0.8f + x, this.pos.y + rad*0.8f + y);
        }
      }
      fill(col);
      text(this.label, this.pos.x + rad*0.8f, this.pos.y + rad*0.8f);
    }

    public boolean hit(PVector click) {
      // A click counts only strictly within 10 pixels of the centre.
      if (PVector.sub(click, this.pos).mag() < this.clickRadius) {
        return true;
      } else {
        return false;
      }
    }
  }

  class TextBox {
    PVector pos;
    String label;
    String contents;
    int boxWidth;
    int boxHeight;
    boolean active;
    boolean numeric;

    TextBox(PVector pos, int boxWidth, String label) {
      this.pos = pos;
      this.label = label;
      this.contents = "";
      this.boxWidth = boxWidth;
      this.boxHeight = 25;
      // Boxes default to digits only; reset makes only the User box non-numeric.
      this.numeric = true;
    }

    public void display() {
      fill(255);
      stroke(0);
      if (this.active) {
        fill(255, 255, 0);
      }
      rect(this.pos.x, this.pos.y, this.boxWidth, this.boxHeight);

      stroke(0);
      fill(0);
      textSize(12);
      text(this.label + ":", this.pos.x + 5, this.pos.y + this.boxHeight - 8);
      // Contents start 10 pixels after the label text width.
      text(this.contents, this.pos.x + textWidth(this.label + ":") + 10, this.pos.y + this.boxHeight - 8);
    }

    public boolean hit(PVector click) {
      if (click.x > this.pos.x && click.x < this.pos.x + this.boxWidth && click.y > this.pos.y
        && click.y < this.pos.y + this.boxHeight) {
        return true;
      } else {
        return false;
      }
    }
  }
  /**
   * The window size is set here because a PApplet launched through main takes size in settings.
   */
  public void settings() {  size(1200, 800); }

  static public void main(String[] passedArgs) {
    // Launches the sketch by class name, appending any command-line arguments.
    String[] appletArgs = new String[] { "booby_foot" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
