package unnamed;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
  private static final Object lock;
  private static byte[] fileIdentifier = {-85, 74, 83, 82, 49, 56, 52, -69, 13, 10, 26, 10};
  private static byte[] codeBytes = {-1, 23, 23, 23, 23, 24, 23, 23, 23, 24, 23, 26, 24, 23, 24, 24, 24, 25, 24, 23, 23, 23,
      9, -1, 25, 23, 23};
  public static MIDlet midlet;
  private long startTime;
  private int frameCounter;
  private int menuCursor;
  private boolean dirtyFlag;
  private int cursorX;
  private int cursorY;
  private boolean[] keyLatched;
  private boolean fireRequested;
  private boolean actionPending;
  private int counter;
  private int mode2;
  private boolean firstFrame;
  private Thread gameThread;
  private GameCanvas game;
  private int[] speedSteps;
  private boolean cutsceneActive;
  private short[] cornerA;
  private short[] cornerB;
  private boolean altMode;
  private boolean initDone;
  private int variant;
  private int menuIndex;
  private int menuPage;
  private GameSession menuPanel;
  private Random random;
  private short levelHeader;
  private short progress;
  private short nodeCount;
  private short[] nodes;
  private short[] layerSizes;
  private short[][][] layers;
  private short sectionCount;
  private short indexCount;
  private short[] indices;
  private short[][] sectionSizes;
  private short[][][][] sectionLayers;
  byte modeByte;
  GameFont font;
  short[] shortTable;
  int state;
  int elapsed;
  int frame;
  boolean loaded;
  int raceCounter;
  int damageTimer;
  int hitCount;
  short[] startPosB;
  short[] startPosA;
  int[] assetTable;
  byte[][] resourceData;
  boolean enabled;
  boolean paused;
  int countB;
  boolean soundEnabled;
  boolean vibrationEnabled;
  boolean readyFlag;
  String title;
  int level;
  boolean showTrackSelect;
  int idleTicks;
  int menuState;
  GameSession hud;
  GameSession optionsPanel;
  GameSession helpPanel;
  GameSession scorePanel;
  GameSession pausePanel;
  GameSession resultPanel;
  AssetStore assets;
  int menuOption;
  String label;
  GameSession board;
  RaceTrack controller;
  int finishPosition;
  RaceCar[] actors;
  RaceCar[] enemies;
  RaceCar[] spareCars;
  int totalLaps;
  short[] trackData;

  final void setState(int newState) {
    cutsceneActive = true;
    int previousMode = state;
    // The state is truncated to a byte, so only values from -128 to 127 survive unchanged.
    state = (byte) newState;
    // State 3 skips the immediate repaint and collection.
    if (newState != 3) {
      repaintNow();
      System.gc();
    }
    if (newState == 1) {
      try {
        frame = 0;
        frameCounter = 0;
        resetStatus();
        hitCount = 0;
        damageTimer = 0;
        elapsed = 0;
        if (controller.phase > 0)
          game.elapsed = 4000;
        if (game.controller.turnType != 2)
          actors[0].isPlayer = true;
        else
          actors[0].isPlayer = false;
        for (int i = 0; i < 4; i++)
          actors[i].spunOut = false;
        if (game.controller.turnType == 2) {
          // Shifting left by 4 scales start positions by 16, so 10 becomes 160.
          actors[0].posX = startPosA[0] << 4;
          actors[0].posZ = startPosA[1] << 4;
          actors[1].posX = startPosB[0] << 4;
          actors[1].posZ = startPosB[1] << 4;
          actors[2].posX = cornerA[0] << 4;
          actors[2].posZ = cornerA[1] << 4;
          actors[3].posX = cornerB[0] << 4;
          actors[3].posZ = cornerB[1] << 4;
          for (int i = 0; i < 4; i++)
            if (actors[i].renderer.modelRef != null) {
              NavMesh meshDesc = actors[i].renderer.levelData.meshes[actors[i].renderer.modelRef.meshIndex];
              actors[i].maxSpeed = meshDesc.originY * 117;
              // Multiplication and division bind tighter than the shift, so this doubles shift: 3
              // gives 6.
              actors[i].brakeRate = meshDesc.shift * 100 / 100 << 1;
            }

          // The speed range is cut into five equal steps, and the remainder stays in the first
          // entry. A top speed of 1003 gives a step of 200 and entries 3, 203, 403, 603, 803,
          // 1003.
          int t = actors[0].maxSpeed;
          int step = t / 5;
          speedSteps[0] = t - step * 5;
          speedSteps[1] = t - (step << 2);
          speedSteps[2] = t - step * 3;
          speedSteps[3] = t - (step << 1);
          speedSteps[4] = t - step;
          speedSteps[5] = t;
        }
        updateFrame(16);
      } catch (Exception exception) {
      }
    } else if (newState == 2) {
      try {
        repaintNow();
        menuCursor = -2;
        frame = 0;
        dirtyFlag = false;
        cursorX = 0;
        actionPending = false;
        variant = Math.abs(random.nextInt()) % 3;
        game.loadImage(180, false);
      } catch (Exception exception) {
      }
    } else if (newState == 3) {
      try {
        frame = 0;
        menuState = 0;
        actionPending = false;
        counter = 0;
        playMusic(306);
        dispatchEvent(306);
        // A failure to start the player is caught on its own, so the remaining setup still runs.
        try {
          startPlayer(303);
        } catch (Exception exception2) {
        }
        updateCurrentScreen();
        notifyListener(306, 0);
        dispatchEvent(306);
        // The menu position is reset only when entering state 3 from a different state.
        if (previousMode != 3) {
          menuIndex = 0;
          menuPage = 0;
          game.font.state = 0;
        }
      } catch (Exception exception1) {
      }
    } else if (newState == 4 || newState == 5 || state == 6) {
      try {
        fireRequested = false;
        game.controller.boosted = true;
        menuState = 0;
        frame = 0;
        playMusic(306);
        dispatchEvent(306);
        try {
          startPlayer(303);
        } catch (Exception exception2) {
        }
        updateCurrentScreen();
        loadImage(180, false);
        actors[0].airTimer = 0;
        actors[0].stateTimer = 0;
        formatTime(elapsed - 4000);
        int track = controller.track;
        int lane = controller.lane;
        game.controller.braking = false;
        if (state == 5 || state == 6) {
          finishPosition = game.controller.gearIndex + 1;
          if (state == 5)
            game.controller.braking = true;
        }
        // Multiplying by 6553 and shifting right by 16 divides by roughly ten, so a driftAccum of
        // 1000 adds 99.
        actors[0].totalScore += actors[0].driftAccum * 6553 >> 16;
        if (actors[0].lapStamp > 0) {
          boolean isBetter = true;
          // The first 4000 ms of elapsed time are not part of the recorded time, matching
          // formatTime(elapsed - 4000) above.
          int newTime = game.elapsed - 4000;
          int oldTime = game.board.matrixB[track][lane];
          // An old time of zero or less counts as no record, so the new time is kept. Otherwise
          // minutes, then seconds, then hundredths are compared in turn.
          if (oldTime > 0) {
            int oldMin = oldTime / 60000;
            int newMin = newTime / 60000;
            if (newMin < oldMin)
              isBetter = true;
            else if (newMin > oldMin)
              isBetter = false;
            else {
              int oldSec = oldTime / 1000 % 60;
              int newSec = newTime / 1000 % 60;
              if (newSec < oldSec)
                isBetter = true;
              else if (newSec > oldSec)
                isBetter = false;
              else {
                int oldMS = oldTime / 10 % 100;
                int newMS = newTime / 10 % 100;
                isBetter = newMS < oldMS || oldMS == 0;
              }
            }
          }
          if (isBetter)
            game.board.matrixB[track][lane] = newTime;
          // Only a higher score replaces the stored one.
          if (game.board.matrixA[track][lane] < (int) actors[0].totalScore)
            game.board.matrixA[track][lane] = (int) actors[0].totalScore;
          game.board.save();
        }
        if (!game.controller.ready) {
          boolean raceComplete = false;
          if (controller.phase <= 0)
            raceComplete = finishPosition == 1 && (font.spriteSet.levels[track][lane].goalTime == 0 || actors[0].totalScore >= font.spriteSet.levels[track][lane].goalTime);
          else
            raceComplete = !controller.braking;
          if (raceComplete) {
            int newTrack;
            // Each track has four lanes. Finishing lane 3 moves on to lane 0 of the next track,
            // and going past track 3 sets hasPending instead of unlocking a cell.
            int newLane = lane + 1;
            if (newLane >= 4) {
              newLane = 0;
              newTrack = track + 1;
              font.soundOn = true;
            } else
              newTrack = track;
            if (newTrack < 4) {
              // The next cell is unlocked only while it is still empty; otherwise soundOn is
              // cleared.
              if (board.isCellEmpty(newTrack, newLane)) {
                board.transform[newTrack][newLane] = 1;
                controller.finished = true;
              } else
                font.soundOn = false;
            } else {
              font.soundOn = false;
              font.hasPending = true;
            }
          }
          if (controller.pitStop) {
            if (altMode) {
              // startX is used as a 1-based index into unlockIds. crashed is set only when the id
              // was not already unlocked.
              int unlockId = font.spriteSet.levels[track][lane].unlockIds[controller.startX - 1];
              if (!board.isUnlocked(unlockId))
                controller.crashed = true;
              board.unlocked[unlockId] = 1;
            } else
              board.unlocked[controller.startY] = 0;
          } else if (controller.phase > 0 && state == 5)
            board.unlocked[controller.startY] = 0;
          board.save();
        }
        if (state == 6)
          menuState = 0;
      } catch (Exception exception) {
      }
    } else if (newState == 7) {
      try {
        progress = 0;
        game.raceCounter = 0;
        game.actors[0].stateTimer = 0;
        game.hitCount = 0;
        game.damageTimer = 0;
        short[] trackData = game.trackData;
        // Each of the ten enemies' previous eliminated flags is kept in keyLatched before all are
        // marked eliminated. Both arrays need at least ten entries.
        for (int i = 0; i < 10; i++) {
          game.keyLatched[i] = enemies[i].eliminated;
          enemies[i].eliminated = true;
        }
        GameCanvas target = game;
        int result;
        load: {
          if (target.game.trackName(target.game.cursorY) != null) {
            short[] data;
            try {
              DataInputStream stream = new DataInputStream(target.getClass()
                  .getResourceAsStream("/" + target.game.trackName(target.game.cursorY)));
              // Each value takes two bytes, so the count is half the available bytes. With 7
              // bytes, 3 values are read and the odd byte is left unread.
              int count = stream.available() >> 1;
              data = new short[count];
              // little-endian 16-bit values
              for (int k = 0; k < count; k++)
                data[k] = (short) (stream.readUnsignedByte() | stream.readUnsignedByte() << 8);
              stream.close();
            } catch (Exception exception) {
              result = -1;
              break load;
            }
            // The old level arrays are dropped before the collector runs, so they can be reclaimed
            // before the new ones are allocated.
            target.nodes = null;
            target.layerSizes = null;
            target.layers = null;
            target.indices = null;
            target.sectionSizes = null;
            target.sectionLayers = null;
            System.gc();
            // data[0] is never read. The header is at index 1, the node count at 2, and the nodes
            // start at 3, so every later read depends on these counts.
            target.levelHeader = data[1];
            target.layerSizes = new short[3];
            target.nodeCount = data[2];
            target.nodes = new short[target.nodeCount];
            int pos = 3;
            for (int k = 0; k < target.nodeCount; k++)
              target.nodes[k] = data[pos++];
            target.layers = new short[3][][];
            // three layers, each a count followed by rows of four values
            for (int layer = 0; layer < 3; layer++) {
              target.layerSizes[layer] = data[pos++];
              target.layers[layer] = new short[target.layerSizes[layer]][4];
              for (int k = 0; k < target.layerSizes[layer]; k++)
                for (int c = 0; c < 4; c++)
                  target.layers[layer][k][c] = data[pos++];
            }
            target.sectionCount = data[pos++];
            target.indexCount = data[pos++];
            target.sectionSizes = new short[target.sectionCount][4];
            target.indices = new short[target.indexCount];
            for (int k = 0; k < target.indexCount; k++)
              target.indices[k] = data[pos++];
            target.sectionLayers = new short[target.sectionCount][4][][];
            // each section holds four layers laid out like the ones above
            for (int section = 0; section < target.sectionCount; section++) {
              for (int layer = 0; layer < 4; layer++) {
                target.sectionSizes[section][layer] = data[pos++];
                target.sectionLayers[section][layer] = new short[target.sectionSizes[section][layer]][4];
                for (int k = 0; k < target.sectionSizes[section][layer]; k++)
                  for (int c = 0; c < 4; c++)
                    target.sectionLayers[section][layer][k][c] = data[pos++];
              }
            }
            System.gc();
            // The result is the number of values consumed. It is -1 when there is no track name or
            // the read fails, and then syncScene runs.
            result = pos;
          } else
            result = -1;
        }
        if (result == -1)
          game.syncScene();
        menuState = 0;
        font.spriteSet.save(true);
      } catch (Exception exception) {
      }
    } else if (newState == 8) {
      try {
        // State 8 runs the state-1 setup, so it ends with state set to 1.
        setState(1);
      } catch (Exception exception) {
      }
    }
    // State 3 keeps dirtyFlag set and does not return to the menu here.
    if (newState != 3 && dirtyFlag) {
      try {
        dirtyFlag = false;
        returnToMenu();
      } catch (Exception exception3) {
      }
    }
    cutsceneActive = false;
  }

  final int cos(int a) {
    // The table holds 256 entries per full turn, so adding 64 shifts by a quarter turn and cos(0)
    // reads entry 64. Indices wrap with & 0xff.
    return shortTable[a + 64 & 0xff];
  }

  final int sin(int a) {
    return shortTable[a & 0xff];
  }

  // interpolates between neighbouring table entries using the low 8 bits
  final int lookupSine(int a) {
    // The angle is 8.8 fixed point: the high byte picks the entry and the low byte is the
    // fraction. For 0x0180 the result lies halfway between entries 1 and 2, and entry 255
    // interpolates toward entry 0.
    int i = a >> 8 & 0xff;
    short x0 = shortTable[i];
    return x0 + ((shortTable[i + 1 & 0xff] - x0) * (a - (a & ~0xff)) >> 8);
  }

  private void updateCurrentScreen() {
    if (menuPanel != null)
      menuPanel.stopAllSounds();
  }

  public final void start() {
    startTime = System.currentTimeMillis();
    System.currentTimeMillis();
    // Only the first call creates the thread, while startTime is reset on every call.
    if (gameThread == null) {
      initDone = false;
      firstFrame = true;
      setFullScreenMode(true);
      Display.getDisplay(midlet).setCurrent(this);
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

  final boolean isDemoMode() {
    // Demo mode needs the application property UNITYDEMOMODE to be exactly "Y".
    return midlet.getAppProperty("UNITYDEMOMODE") != null && midlet.getAppProperty("UNITYDEMOMODE").equals("Y");
  }

  private boolean isInteractive() {
    // When mode2 is 2, menu entries 1 to 5 are not interactive.
    return !(mode2 == 2 && (menuIndex == 1 || menuIndex == 5 || menuIndex == 2 || menuIndex == 3 || menuIndex == 4));
  }

  final void formatTime(int time) {
    // The result has the form mm:ss.hh and is written to game.label, so 83450 ms gives "01:23.45".
    // Zero or negative times give "--:--.--".
    if (time > 0) {
      int ms = time / 10 % 100;
      int s = time / 1000 % 60;
      int m = time / 60000;
      if (m < 10) {
        game.label = "0";
        game.label += m;
      } else
        game.label = new StringBuffer().append("").append(m).toString();
      game.label += ":";
      if (s < 10)
        game.label += 0;
      game.label += s;
      game.label += ".";
      if (ms < 10)
        game.label += 0;
      game.label += ms;
    } else {
      game.label = "";
      game.label += "--:--.--";
    }
  }
}
