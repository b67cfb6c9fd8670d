package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
   private static final Object lock;
   private static byte[] fileIdentifier = new byte[]{-85, 74, 83, 82, 49, 56, 52, -69, 13, 10, 26, 10};
   private static boolean debugMode;
   private static boolean debugEnabled;
   private static boolean errorShown2;
   public static MIDlet midlet;
   static Graphics graphics;
   private Image[] images;
   private int dataLength;
   private byte[] fileData;
   private int readPos;
   private int heightOffset;
   private int cameraLift;
   private int baseHeight;
   private int cameraY;
   private int cameraZ2;
   private int cameraYaw;
   private int cameraPitch;
   private int cameraMode;
   private boolean flagBA;
   private int clipY;
   private int clipWidth;
   private int clipHeight;
   private boolean active2;
   private GameSession hudScene;
   private GameSession gameState;
   private GameCanvas owner;
   private int[] constants;
   private int[] intArrayE;
   private int[] intArrayF;
   private int[] intArrayG;
   private int[] angleSteps;
   private int baseX;
   private int baseZ;
   private int baseYaw;
   private int baseAngle;
   private NavMesh cam;
   private long[] crcTable;
   private int countT;
   private short[] shortTableA;
   private short[] shortTableB;
   private short[][][] cells;
   private short[] lodShorts;
   private short[][] frames;
   private short[][][][] animations;
   private int[] frameInts;
   private int[] intTableA;
   private int[] carInts;
   private int[] hudInts;
   private int[] angVec;
   private int[] effectInts;
   private Transform tempTransform;
   private float[] cameraMatrix;
   byte byteState;
   MenuScreen font;
   short[] shortTable;
   int mode;
   short pointCount;
   Transform cameraTransform;
   boolean done;
   int intH;
   int cameraOverride;
   NavMesh activeCamera;
   int[] assetTable;
   byte[][] tileData;
   boolean loaded;
   boolean loaded2;
   int counter2;
   boolean dirty;
   boolean braking;
   int count;
   boolean muted;
   int imageCount2;
   GameSession hud;
   GameSession menuState2;
   GameSession panelC;
   GameSession activePanel;
   GameSession backPanel;
   GameSession currentPanel;
   GameSession hudScene2;
   SceneRenderer audio;
   GameSession board;
   RaceTrack controller;
   RaceCar[] enemies;

   private static void reportAssert(int code, String title, int line, String message, GameCanvas canvas) {
      logMessage("Assert", title + " Line=" + line + " Error: " + message, canvas);
   }

   public static void reportAssertLine(int line, String title, int v, GameCanvas canvas) {
      logMessage("Assert", title + " Line=" + v, canvas);
   }

   public static void assertTrue(boolean condition, String tag, int line, GameCanvas canvas) {
      if (!condition) {
         logMessage("Assert", tag + " Line=" + line, canvas);
      }
   }

   private static void logMessage(String title, String message, GameCanvas canvas) {
      if (debugEnabled) {
         // Only the first error is ever shown, because errorShown2 latches. Without debugMode the
         // title is blanked and the text is replaced by localized string 79, or "ERROR!" once
         // texts have been released.
         if (!errorShown2) {
            if (debugMode) {
               long totalMem = Runtime.getRuntime().totalMemory();
               long usedMem = totalMem - Runtime.getRuntime().freeMemory();
               message = message + "\nTotal Memory: " + totalMem;
               message = message + "\nUsed Memory: " + usedMem;
            } else {
               title = "";
               if (canvas != null && canvas.hudScene2 != null && canvas.hudScene2.texts != null && canvas.hudScene2.texts[79] != null) {
                  message = canvas.hudScene2.texts[79];
               } else {
                  message = "ERROR!";
               }
            }

            // Up to 1000 characters, flagged UNEDITABLE. A longer message makes TextBox throw
            // IllegalArgumentException.
            TextBox view = new TextBox(title, message, 1000, 131072);
            Display.getDisplay(midlet).setCurrent(view);
            errorShown2 = true;
         }
      } else {
         System.out.println(title.concat(message));
      }

   }

   final void drawClippedImage(int imageIndex, int x, int y, int viewportX, int viewportY, int viewWidth, int viewHeight, boolean showInHex) {
      // Clips horizontally to [0, clipWidth) and vertically to [clipY, clipY+clipHeight). Nothing
      // is drawn when either size reaches zero or below.
      if (viewportX < 0) {
         viewWidth -= 0 - viewportX;
         viewportX = 0;
      }

      if (viewportX + viewWidth > 0 + clipWidth) {
         viewWidth = 0 + clipWidth - viewportX;
      }

      if (viewportY < clipY) {
         viewHeight -= clipY - viewportY;
         viewportY = clipY;
      }

      if (viewportY + viewHeight > clipY + clipHeight) {
         viewHeight = clipY + clipHeight - viewportY;
      }

      if (viewWidth > 0 && viewHeight > 0) {
         graphics.setClip(viewportX, viewportY, viewWidth, viewHeight);
         if (images[imageIndex] != null) {
            // Anchor 20 is TOP|LEFT. The clip is left set for the caller, and a null image is
            // skipped silently.
            graphics.drawImage(images[imageIndex], x, y, 20);
         }

      }
   }

   private void transformVertices(short[] vertices, int count) {
      int i = 0;
      int lastX = -1;
      int lastY = -1;
      cam.reset();

      for (; i < count; ++i) {
         // The mesh lookup is only restarted when the previous point does not match cam.screenX
         // and cam.originY. Otherwise placeOnMesh continues from the last placement.
         if (lastX != cam.screenX || lastY != cam.originY) {
            cam.reset();
         }

         int x = vertices[i * 5] << 12;
         // The unary minus binds before the shift. This undoes the negation applied in
         // initVertices and scales to 12 fractional bits.
         int y = -vertices[i * 5 + 1] << 12;
         lastX = x;
         lastY = y;
         activeCamera.placeOnMesh(x, y, cam);
         vertices[i * 5 + 3] = cam.edgeIndex;
      }

   }

   private void initVertices(short[] vertices, int count, int stream) {
      for (int i = 0; i < count; ++i) {
         int ix = i * 5;
         // The reads share owner's cursor, so the call order fixes the stored layout: x, y, z.
         // Slot 3 starts at -1 until transformVertices fills in an edge index.
         vertices[ix] = owner.readShort(stream);
         vertices[ix + 1] = (short)(-owner.readShort(stream));
         vertices[ix + 2] = owner.readShort(stream);
         vertices[ix + 3] = -1;
         vertices[ix + 4] = 0;
      }

   }

   private int averageSegmentLength(short[] vertices, int count) {
      int total = 0;

      for (int i = 0; i < count; ++i) {
         if (i + 1 < count) {
            int dx = vertices[i * 5] - vertices[(i + 1) * 5];
            int dy = vertices[i * 5 + 1] - vertices[(i + 1) * 5 + 1];
            if (dx < 0) {
               dx = -dx;
            }

            if (dy < 0) {
               dy = -dy;
            }

            int length;
            int lod;
            if (dx >= dy) {
               length = dx;
               lod = dy;
            } else {
               length = dy;
               lod = dx;
            }

            // integer approximation of the euclidean distance, scaled by 1024
            int segmentLength = length * 1007 + lod * 441;
            // Below a 1:16 slope the estimate runs high, so 40/1024 of the long side is taken
            // back. For dx=3, dy=4: 4*1007+3*441=5351, minus 160 gives 5191, and (5191+512)>>10
            // rounds to 5.
            if (length < lod << 4) {
               segmentLength -= length * 40;
            }

            segmentLength = segmentLength + 512 >> 10;
            total += segmentLength;
         }
      }

      // The sum is divided by count, so count must be positive or this throws ArithmeticException.
      // Vertices are 5 shorts apart, with x at slot 0 and y at slot 1.
      return total / count;
   }

   // writes the CRC-32 of buffer[offset..offset+length) big-endian right after the data
   private boolean appendCrc32(byte[] buffer, int length, int offset) {
      long crc = 4294967295L;
      if (countT == 0) {
         // The table is built once, on the first call, with countT as the flag. The buffer needs 4
         // free bytes after offset+length.
         for (int i = 0; i < 256; ++i) {
            long r = i;

            for (int j = 0; j < 8; ++j) {
               if ((r & 1L) != 0L) {
                  r = 0xedb88320L ^ r >> 1;
               } else {
                  r >>= 1;
               }
            }

            crcTable[i] = r;
         }

         countT = 1;
      }

      for (int k = 0; k < length; ++k) {
         int index = (int)(crc ^ (long)buffer[k + offset]) & 255;
         crc = crcTable[index] ^ crc >> 8;
      }

      crc ^= 4294967295L;
      buffer[offset + length] = (byte)((int)(crc >> 24 & 255L));
      buffer[offset + length + 1] = (byte)((int)(crc >> 16 & 255L));
      buffer[offset + length + 2] = (byte)((int)(crc >> 8 & 255L));
      buffer[offset + length + 3] = (byte)((int)(crc & 255L));
      return true;
   }

   // looks for the "PLTE" chunk tag; result gets its offset and its length plus 4
   private boolean findPeHeader(int reserved, int[] result) {
      int i;
      for (i = 0; i < dataLength; ++i) {
         if (fileData[i] == 80 && fileData[i + 1] == 76 && fileData[i + 2] == 84 && fileData[i + 3] == 69) {
            result[0] = i;
            // The big-endian length sits in the 4 bytes before the tag. The added 4 covers the tag
            // itself, which is the span a PNG chunk CRC is computed over.
            result[1] = ((fileData[i - 4] & 255) << 24) + ((fileData[i - 3] & 255) << 16) + ((fileData[i - 2] & 255) << 8) + (fileData[i - 1] & 255) + 4;
            return true;
         }
      }

      return false;
   }

   // angles wrap at 65536, so each step takes the shorter way round
   private static int lerpFixed4(int a, int b, int c, int t2, int t1) {
      if (a >= b) {
         if (a > b) {
            while (a - b > 32768) {
               b += 65536;
            }
         }
      } else {
         while (b - a > 32768) {
            b -= 65536;
         }
      }

      if (b >= c) {
         if (b > c) {
            while (b - c > 32768) {
               c += 65536;
            }
         }
      } else {
         while (c - b > 32768) {
            c -= 65536;
         }
      }

      // b is unwrapped relative to a, and c relative to that adjusted b. The result may therefore
      // lie outside 0..65535, and callers must wrap it.
      return a + ((b - a) * t1 >> 16) + ((c - b) * t2 >> 16);
   }

   private static int lerpFixed(int from, int to, int factorFixedPt) {
      if (from >= to) {
         if (from > to) {
            while (from - to > 32768) {
               to += 65536;
            }
         }
      } else {
         while (to - from > 32768) {
            to -= 65536;
         }
      }

      // For from=65000, to=500, factor=32768: to becomes 66036 and the result is 65518. The result
      // can exceed 65535, so it must be wrapped by the caller.
      return from + ((to - from) * factorFixedPt >> 16);
   }

   static int indexOfChar(String str, int start, int end, char target) {
      int i = start;

      while (i < end && str.charAt(i) != target) {
         ++i;
      }

      // Returns end when the target is not found in [start, end).
      return i;
   }

   static int scaledSign(int from, int to, float factor) {
      float diff = to - from;
      // Differences within 0.001 count as no change. Any larger difference moves at least one
      // unit. For from=10, to=13: factor 0.2 gives 1, and factor 2.0 gives 6.
      if (diff < 0.001F && diff > -0.001F) {
         return 0;
      } else {
         float result = diff * factor;
         if (!(result > 1.0F) && !(result < -1.0F)) {
            return diff < 0.0F ? -1 : 1;
         } else {
            return (int)result;
         }
      }
   }

   private static int keyToFlag(int key) {
      // Each key gets its own bit, so held keys can be OR-ed into one mask. The digit keys '0' to
      // '9' take bits 16 to 25, '#' and '*' take 16 and 32, and unmapped keys give 0.
      switch (key) {
         case -8:
            return 1024;
         case -7:
            return 64;
         case -6:
            return 128;
         case -5:
            return 256;
         case -4:
            return 8;
         case -3:
            return 4;
         case -2:
            return 2;
         case -1:
            return 1;
         case 35:
            return 16;
         case 42:
            return 32;
         case 48:
            return 65536;
         case 49:
            return 131072;
         case 50:
            return 262144;
         case 51:
            return 524288;
         case 52:
            return 1048576;
         case 53:
            return 2097152;
         case 54:
            return 4194304;
         case 55:
            return 8388608;
         case 56:
            return 16777216;
         case 57:
            return 33554432;
         default:
            return 0;
      }
   }

   final short readShort(int index) {
      // Little-endian, low byte first, so bytes 0x34, 0x12 give 0x1234. readPos is one cursor
      // shared by every tileData entry and advances by 2.
      int t = tileData[index][readPos] < 0 ? tileData[index][readPos] + 256 : tileData[index][readPos];
      int s = tileData[index][readPos + 1] < 0 ? tileData[index][readPos + 1] + 256 : tileData[index][readPos + 1];
      readPos += 2;
      return (short)(t & 255 | (s & 255) << 8);
   }

   final char readChar(int index) {
      if (tileData[index][readPos] >= 0) {
         // Bytes are returned unsigned, 0..255.
         return (char)tileData[index][readPos++];
      } else {
         return (char)(tileData[index][readPos++] + 256);
      }
   }

   private String trackName(int index) {
      // Only indexes 0 to 7 are valid. Any other index reports an assert and returns null.
      switch (index) {
         case 0:
            return "Intro_Race.nrf";
         case 1:
            return "Intro_Drift.nrf";
         case 2:
            return "Intro_Drag.nrf";
         case 3:
            return "Intro_Cop.nrf";
         case 4:
            return "Outro_Race.nrf";
         case 5:
            return "Outro_Drift.nrf";
         case 6:
            return "Outro_Drag.nrf";
         case 7:
            return "Outro_Cop.nrf";
         default:
            reportAssertLine(0, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 3090, owner);
            return null;
      }
   }

   final void setState2(int state) {
      // Resources are kept only when both bits 2048 and 4096 are set in the current state. The
      // collection runs before restoreState loads the next one.
      if ((imageCount2 & 6144) != 6144) {
         releaseResources();
      }

      System.gc();
      imageCount2 = state;
      restoreState();
   }

   final void setPlaying(int count) {
      counter2 = count;
      // loaded2 is true only for a positive count.
      if (count <= 0) {
         loaded2 = false;
      } else {
         loaded2 = true;
      }

   }

   final void updateCamera() {
      if (done) {
         int camera = cameraMode;
         // A positive cameraOverride forces view 3 whatever cameraMode holds. Views 5 to 9 keep
         // the previous values but still write them back below.
         if (cameraOverride > 0) {
            camera = 3;
         }

         switch (camera) {
            case 0:
               baseHeight = -200 + baseX;
               cameraY = 0 + baseZ;
               cameraZ2 = -350 + baseYaw;
               // Angles here are degrees scaled so a full turn is 1<<24. The addition binds before
               // the shift, so baseAngle is in degrees, and the sum must stay within -128..127 or
               // the shift overflows int. For -15 degrees: (-15<<24)/360.0F truncates to -699050.
               cameraYaw = (int)((-15 + baseAngle << 24) / 360.0F);
               cameraPitch = 0;
               break;
            case 1:
               baseHeight = -50 + baseX;
               cameraY = 0 + baseZ;
               cameraZ2 = 20 + baseYaw;
               cameraYaw = (int)((-8 + baseAngle << 24) / 360.0F);
               cameraPitch = 0;
               break;
            case 2:
               baseHeight = 0 + baseX;
               cameraY = 0 + baseZ;
               cameraZ2 = 300 + baseYaw;
               cameraYaw = (int)((0 + baseAngle << 24) / 360.0F);
               cameraPitch = 0;
               break;
            case 3:
               baseHeight = 0 + baseX;
               cameraY = 50 + baseZ;
               cameraZ2 = 0 + baseYaw;
               cameraYaw = (int)((0 + baseAngle << 24) / 360.0F);
               cameraPitch = (int)((-45 << 24) / 360.0F);
               break;
            case 4:
               baseHeight = 0 + baseX;
               cameraY = -50 - baseZ;
               cameraZ2 = 0 + baseYaw;
               cameraYaw = (int)((0 + baseAngle << 24) / 360.0F);
               // Mirrors view 3: the Y offset and the pitch have the opposite sign.
               cameraPitch = -((int)((-45 << 24) / 360.0F));
               break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            default:
               break;
            case 10:
               baseHeight = -15000;
               cameraY = 0;
               cameraZ2 = 400;
               cameraYaw = 0;
               cameraPitch = 1631118;
               break;
            case 11:
               baseHeight = 0;
               cameraY = -25;
               cameraZ2 = -350;
               cameraYaw = 0;
               cameraPitch = 1165084;
         }

         heightOffset = baseHeight;
         cameraLift = cameraY;
         intH = camera;
      }

   }

   private void syncScene() {
      for (int i = 0; i < 10; ++i) {
         // enemies and keyLatched must each have at least 10 entries.
         enemies[i].eliminated = owner.keyLatched[i];
      }

      if (mode != 3) {
         owner.setState(owner.cursorState);
      }

      font.spriteSet.setActive(false);
   }

   public final synchronized void releaseResources2() {
      // Clearing flagBA at the end makes any later call a no-op. Texts are released before their
      // owners are dropped, and players are stopped before the menus go.
      if (flagBA) {
         releaseResources();
         saveSettings();
         unloadImage(298);
         unloadImage(294);
         unloadImage(290);
         unloadImage(286);
         unloadImage(186);
         unloadImage(192);
         unloadImage(206);
         unloadImage(202);
         unloadImage(198);
         hud.releaseText();
         menuState2.releaseText();
         panelC.releaseText();
         hud = null;
         menuState2 = null;
         panelC = null;
         activePanel = null;
         backPanel = null;
         currentPanel = null;
         // After this, logMessage can only show "ERROR!".
         owner.hudScene2.texts = null;
         System.gc();
         owner.pressedKeys = null;
         owner.heldKeys = null;
         shortTableA = null;
         shortTableB = null;
         cells = null;
         lodShorts = null;
         frames = null;
         animations = null;
         frameInts = null;
         intTableA = null;
         carInts = null;
         hudInts = null;
         angVec = null;
         effectInts = null;
         tempTransform = null;
         cameraMatrix = null;
         System.gc();
         intArrayE = null;
         intArrayF = null;
         intArrayG = null;
         angleSteps = null;
         board = null;
         controller = null;
         hudScene = null;
         hudScene2 = null;
         gameState = null;
         cameraTransform = null;
         MenuScreen menu = owner.font;
         menu.app.stopAllPlayers();

         int i;
         for (i = 0; i < menu.itemCount; ++i) {
            menu.mainItems[i] = null;
         }

         menu.mainMenu = null;

         for (i = 0; i < 5; ++i) {
            menu.optionItems[i] = null;
         }

         menu.optionMenu = null;

         int settingIdx;
         for (settingIdx = 0; settingIdx < 1; ++settingIdx) {
            menu.rowTitleItems[0] = null;
         }

         menu.rowTitleMenu = null;

         for (settingIdx = 0; settingIdx < 1; ++settingIdx) {
            menu.rowEmptyItems[0] = null;
         }

         menu.rowEmptyMenu = null;

         for (settingIdx = 0; settingIdx < 4; ++settingIdx) {
            menu.rootItems[settingIdx] = null;
         }

         menu.rootMenu = null;

         for (settingIdx = 0; settingIdx < 4; ++settingIdx) {
            menu.rowTopItems[settingIdx] = null;
         }

         menu.rowTopMenu = null;

         for (settingIdx = 0; settingIdx < 4; ++settingIdx) {
            menu.rowMidAItems[settingIdx] = null;
         }

         menu.rowMidAMenu = null;

         for (settingIdx = 0; settingIdx < 4; ++settingIdx) {
            menu.rowMidBItems[settingIdx] = null;
         }

         menu.rowMidBMenu = null;

         for (settingIdx = 0; settingIdx < 4; ++settingIdx) {
            menu.rowMidCItems[settingIdx] = null;
         }

         menu.rowMidCMenu = null;

         for (settingIdx = 0; settingIdx < 1; ++settingIdx) {
            menu.helpItems[0] = null;
         }

         menu.helpMenu = null;

         for (settingIdx = 0; settingIdx < 5; ++settingIdx) {
            menu.toolItems[settingIdx] = null;
         }

         menu.toolMenu = null;

         for (settingIdx = 0; settingIdx < 5; ++settingIdx) {
            menu.settingItems[settingIdx] = null;
         }

         menu.settingMenu = null;
         menu.spriteSet = null;
         menu.spriteSet = null;
         owner.audio.releaseAll();
         assetTable = null;
         flagBA = false;
         font = null;
         audio = null;
         shortTable = null;
         constants = null;
      }

      System.currentTimeMillis();
   }

   // maps a character code to the index of its glyph in the game font
   private int toCodePage(int charCode) {
      // Negative codes come from sign-extended bytes.
      if (charCode < 0) {
         charCode += 256;
      }

      if (charCode >= 32 && charCode <= 122) {
         return charCode;
      } else {
         int[] nonAsciiChars = new int[]{161, 163, 169, 191, 171, 187, 176, 192, 193, 194, 196, 199, 200, 201, 202, 203, 204, 205, 206, 207, 209, 210, 211, 212, 214, 217, 218, 219, 220, 223, 224, 225, 226, 228, 231, 232, 233, 234, 235, 236, 237, 238, 239, 241, 242, 243, 32, 46, 170, 246, 249, 250, 251, 252, 8364, 8220, 8222, 39, 244};

         for (int i = 0; i < nonAsciiChars.length; ++i) {
            if (nonAsciiChars[i] < 0) {
               nonAsciiChars[i] += 256;
            }

            if (charCode == nonAsciiChars[i]) {
               // Table position plus 123, so 161 maps to 123.
               return i + 123;
            }
         }

         // Each fallback recurses on a code that is either in 32..122 or in the table, so the
         // recursion ends after one step. Unknown codes draw as '?'.
         switch (charCode) {
            case 28:
               return 178;
            case 30:
               return 179;
            case 95:
               return this.toCodePage(95);
            case 133:
               return this.toCodePage(95);
            case 145:
               return this.toCodePage(39);
            case 146:
               return this.toCodePage(39);
            case 147:
               return this.toCodePage(34);
            case 148:
               return this.toCodePage(34);
            case 150:
               return this.toCodePage(45);
            case 160:
               return 169;
            case 172:
               return this.toCodePage(8364);
            case 186:
               return this.toCodePage(176);
            case 228:
               return 155;
            case 231:
               return 157;
            case 233:
               return 159;
            case 235:
               return 161;
            case 241:
               return 166;
            case 246:
               return 172;
            case 255:
               return 1;
            case 8211:
               return this.toCodePage(45);
            case 8220:
               return this.toCodePage(34);
            case 8221:
               return this.toCodePage(34);
            case 65279:
               return this.toCodePage(32);
            default:
               return this.toCodePage(63);
         }
      }
   }
}
