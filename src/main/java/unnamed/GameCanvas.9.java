package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;

/**
 * Canvas that samples cutscene key tracks to drive the camera and cars, and loads M3G scenes from
 * resources.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static final Object lock;

    private static byte[] fileIdentifier = new byte[]{-85, 74, 83, 82, 49, 56, 52, -69, 13, 10, 26, 10};

    private static byte[] byteTable = {-1, 23, 23, 23, 23, 24, 23, 23, 23, 24, 23, 26, 24, 23, 24, 24, 24, 25, 24, 23, 23, 23,
            9, -1, 25, 23, 23};

    private int[] pressedKeys;

    private int[] heldKeys;

    private int pitch;

    private boolean active2;

    private GameCanvas owner;

    private int cameraY2;

    private float cameraDistance;

    private boolean altMode;

    private short frameCount3;

    private short cellCount2;

    private short[] shortTableB;

    private short[][][] cells;

    private short keyCount;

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

    byte statusByte;

    MenuScreen font;

    short[] shortTable;

    int mode;

    short shortState;

    int currentLevel;

    int gameMode;

    Transform cameraTransform;

    int heading;

    int camX;

    int camZ;

    int[] assetTable;

    byte[][] tileData;

    int height;

    boolean loading;

    boolean sfxOff;

    int cursor;

    boolean musicOff;

    boolean muted;

    boolean enabled;

    boolean loaded;

    int objectCount;

    int loadPhase;

    boolean paused;

    boolean won;

    Level hudScene1;

    Level wallLeft;

    Level wallRight;

    Level wallTop;

    SceneRenderer audio;

    RaceTrack controller;

    int countL;

    RaceCar[] actors;

    RaceCar[] decoyActors;

    RaceCar[] enemies;

    RaceCar[] actors2;

    int numTextures;

    short[] keyTimesB;

    short[] keyValuesA;

    short[] keyValuesB;

  private boolean sampleRotation(int[] out, int time, short[][] keys, int count)
  {
    // An empty track returns false and leaves out untouched. Negative times are mirrored to
    // positive.
    if (count > 0) {
      if (time < 0) {
          time = -time;
      }
      int start = findKeyIndex(keys, count, time >> 16);
      int mid = (start != count - 1 ? start + 1 : start);
      int midTime = -1;
      int end;
      // a negative key time marks a control key; its magnitude is the control time
      if (keys[mid][0] < 0) {
        midTime = -keys[mid][0];
        end = mid + 1;

          boolean cond;
          if (keys[end][0] >= 0) {
              cond = true;
          } else {
              cond = false;
          }

          assertTrue(cond, "c:\\mobiledevelopment\\ff53d\\src\\game_state_cutscene_share_java.hpp", 432, owner);
      }
      else
      {
        end = mid;
        mid = -1;
      }

      // Equal times cover a zero-length span, which would divide by zero below. They also cover
      // the last key, where end equals start and its values are held.
      if (keys[start][0] == keys[end][0])
      {
        out[0] = keys[end][1];
        out[1] = keys[end][2];
        out[2] = keys[end][3];
        return true;
      }
      if (mid != -1)
      {
        int fraction;
        // Each side of the control key maps to 8192 steps, so the fraction runs 0..16384. Start
        // 10, control 20 and time 15.0 give (5<<16)/(10<<3) = 4096.
        if ((time >> 16) < midTime)
          fraction = (time - (keys[start][0] << 16)) / (midTime - keys[start][0] << 3);
        else {
          fraction = 8192 + (time - (midTime << 16)) / (keys[end][0] - midTime << 3);
        }
        int weightA = 32768 - (offsetIndex(fraction) << 1) << 1;
        int weightB = lookupSine(fraction) << 1 << 1;
        out[0] = lerpFixed4(keys[start][1], keys[mid][1], keys[end][1], weightA, weightB);
        out[1] = lerpFixed4(keys[start][2], keys[mid][2], keys[end][2], weightA, weightB);
        out[2] = lerpFixed4(keys[start][3], keys[mid][3], keys[end][3], weightA, weightB);
        return true; }
      // This fraction has 16 fraction bits. Keys at 10 and 20 sampled at 15.0 give (5<<16)/10 =
      // 32768.
      int fraction = (time - (keys[start][0] << 16)) / (keys[end][0] - keys[start][0]);
      out[0] = lerpFixed(keys[start][1], keys[end][1], fraction);
      out[1] = lerpFixed(keys[start][2], keys[end][2], fraction);
      out[2] = lerpFixed(keys[start][3], keys[end][3], fraction);
      return true;
    }

    return false;
  }
  
  private boolean sampleVector(int[] out, int time, short[][] keys, int count) {
    if (count > 0) {
      if (time < 0) {
          time = -time;
      }
      int start = findKeyIndex(keys, count, time >> 16);
      int first = (start == count - 1 ? start : start + 1);
      int second = -1;
      int end;
      // negative key times mark one or two control keys before the end key
      if (keys[first][0] < 0) {
        int next = first + 1;
        if (keys[next][0] >= 0) {
          end = next;
          next = first;
        } else {
          end = next + 1;
        }
        second = next;
          boolean cond;
          if (keys[end][0] < 0) {
              cond = false;
          } else {
              cond = true;
          }

          assertTrue(cond, "c:\\mobiledevelopment\\ff53d\\src\\game_state_cutscene_share_java.hpp", 367, owner);
      }
      else
      {
        end = first;
        first = -1;
      }

      if (keys[start][0] == keys[end][0])
      {
        out[0] = keys[end][1];
        out[1] = keys[end][2];
        out[2] = keys[end][3];
        return true;
      }
      if (first != -1)
      {
        // frameInts, intTableA and carInts are shared scratch arrays, so this method must not run
        // twice at once.
        for (int axis = 0; axis < 3; axis++) {
          this.frameInts[axis] = (keys[first][(axis + 1)] - keys[start][(axis + 1)]);
          this.intTableA[axis] = (keys[end][(axis + 1)] - keys[second][(axis + 1)]);
          this.carInts[axis] = (keys[second][(axis + 1)] - keys[first][(axis + 1)]);
        }
        // Halving time and shifting the start key by 15 gives a Q15 fraction where 32768 is the
        // end key. Keys at 10 and 20 sampled at 15.0 give 163840 / 10 = 16384.
        int offset = (time >> 1) - (keys[start][0] << 15);
        int fraction = offset / (keys[end][0] - keys[start][0]);
        int weightA = lookupSine(fraction >> 1) << 1;
        int weightB = 32768 - (offsetIndex(fraction >> 1) << 1);
        int weightC = 32768 - (offsetIndex(fraction) << 1) >> 1;
        out[0] = (keys[start][1] + (weightA * this.frameInts[0] >> 15) + (weightB * this.intTableA[0] >> 15) + (weightC * this.carInts[0] >> 15));
        out[1] = (keys[start][2] + (weightA * this.frameInts[1] >> 15) + (weightB * this.intTableA[1] >> 15) + (weightC * this.carInts[1] >> 15));
        out[2] = (keys[start][3] + (weightA * this.frameInts[2] >> 15) + (weightB * this.intTableA[2] >> 15) + (weightC * this.carInts[2] >> 15));
        return true; }
      int offset = (time >> 1) - (keys[start][0] << 15);
      int fraction = offset / (keys[end][0] - keys[start][0]);
      out[0] = (keys[start][1] + (fraction * (keys[end][1] - keys[start][1]) >> 15));
      out[1] = (keys[start][2] + (fraction * (keys[end][2] - keys[start][2]) >> 15));
      out[2] = (keys[start][3] + (fraction * (keys[end][3] - keys[start][3]) >> 15));
      return true;
    }

    return false;
  }
  

  public static byte[] readResourceBytes(String path)
  {
    byte[] result = null;
    InputStream stream;
    try
    {
      // path.getClass() is String.class, so a name without a leading slash resolves under
      // java/lang, and callers pass absolute paths.
      InputStream resource = path.getClass().getResourceAsStream(path);
      stream = new DataInputStream(resource);
    } catch (Exception e) {
      return result;
    }

    byte[] data;
    try
    {
      int read = 0;
      int offset = 0;
      Vector chunks = new Vector();
      byte[] chunk = new byte[1024];
      // Bytes fill 1024-byte chunks, and each full chunk is queued. 2500 bytes give two chunks
      // plus offset 452, so the array is 2048 + 452.
      do
      {
        offset += read;
        if (offset == 1024) {
          offset = 0;
          chunks.addElement(chunk);
          chunk = new byte[1024];
        }

        read = stream.read(chunk, offset, 1024 - offset);
      } while (read > 0);
      int count = chunks.size();
      data = new byte[(count << 10) + offset];
      for (int index = 0; index < count; index++) {
        System.arraycopy((byte[]) chunks.elementAt(index), 0, data, index << 10, 1024);
      }
      if (offset > 0)
        System.arraycopy(chunk, 0, data, count << 10, offset);
    }
    catch (Throwable error) {
      try {
        stream.close();
        throw error;
      } catch (Exception closeError) {
        return result;
      }
    }
    try {
      // result is set before close, so the bytes are still returned if close throws.
      result = data;
      stream.close();
      return data;
    } catch (Exception e) {
    }
    return result;
  }

    public static  Object3D [] loadM3gScene(String path){
        try{
            byte[] data = readResourceBytes(path);
            StreamReader reader = new StreamReader(data, 0);
            // The data must open with the fixed 12-byte identifier, and a mismatch throws with the
            // failing index.
            for (int i = 0; i < fileIdentifier.length; i++)
              if ((fileIdentifier[i] & 0xFF) != reader.readByte())
                throw new IOException(i + " is not an M3G file");

            Vector objects = new Vector();
            Vector objectTags = new Vector();

            // Slot 0 holds null so file object indices are 1-based and index 0 reads as a null
            // reference.
            addElementSynced(null, objects, objectTags);

            Object[] header = readSection(reader, objects, objectTags);
            // The header section must hold exactly one object. Its flags decide whether one extra
            // section follows and give the end offset.
            if (header.length != 1) {
              throw new IOException("Header Section contains more than 1 object!");
            }
            ObjectFlags flags = (ObjectFlags)header[0];
            if (flags.visible) {
              readSection(reader, objects, objectTags);
            }
            int end = 0 + flags.index;

            // Sections are read until the end offset, and overrunning it throws.
            while (reader.position < end) {
              readSection(reader, objects, objectTags);
            }
            if (reader.position != end) {
              throw new IOException("Read error in load, offset!=endOfFile");
            }
            Vector loadedObjects = new Vector();

            for (int k = 0; k < objects.size(); k++) {
              Object object = objects.elementAt(k);

              // The result omits null slots, strings, the header flags and entries tagged with
              // lock, which is compared by identity.
              if ((object != null) && (!(object instanceof String))) {
                if (((object instanceof ObjectFlags)) || 
                        ((objectTags.elementAt(k) == lock))) {
                  continue;
                }
                loadedObjects.addElement(object);
              }
            }

            Object3D[] result = new Object3D[loadedObjects.size()];
            loadedObjects.copyInto(result);
            

            return result;      
            } catch (Throwable thrown) {
            throw rethrow(thrown);
            }
    }

   private void updateStep(int step) {
    if (step >= 0) {
        switch (step) {

            case 0:
              if (controller.pitStop) {
                // The startX car is stamped one lap behind when its gap is negative, or when tied
                // and the player's pathLateral is smaller.
                this.actors[0].lapStamp = countL;
                int startIdx = controller.startX;
                if (actors[startIdx].raceGap < 0) { this.actors[startIdx].lapStamp = (this.countL - 1); } 
                else if ((actors[startIdx].raceGap == 0) && (actors[0].pathLateral < actors[startIdx].pathLateral))
                { this.actors[startIdx].lapStamp = (this.countL - 1); }
              }
              break;

            default:
                // Only turn types 0 to 2 start playback. Other types ignore the step.
                switch (this.owner.controller.turnType)   {

                  case 0:
                  case 1:
                  case 2:
                    this.actors[0].lapStamp = step;
                    this.actors[0].lapCount = this.owner.controller.turnDir;
                    startPlayback();
                  break;
                }
        }
        return;
    }
    // A negative step sets aiMode 4 on the first phase decoy actors before switching to state 5.
    for (int i = 0; i < owner.controller.phase; i++) {
        this.decoyActors[i].aiMode = 4;
    }

    this.actors[0].damageAccum = 89601;

    setState(5);

  }

  private void startPlayback()
  {
    // Setting boosted makes advanceFrame skip the physics settle when the clip ends.
    this.owner.controller.boosted = true;
    this.countL = this.actors[0].lapStamp;
    if (controller.pitStop) {
      altMode = true;
      // On a pit stop, altMode stays set unless the startX car already has a positive lap stamp
      // lower than the player's.
      if ((this.actors[controller.startX].lapStamp > 0) && (this.countL > this.actors[controller.startX].lapStamp)) {
          altMode = false;
      }
    }
    switch (controller.turnType) {
    case 0:
      if (controller.phase <= 0) {
        setPosition(4, 4);
      }
      else
        setPosition(7, 4);
      break;
    case 1:
      setPosition(5, 4);
      break;
    case 2:
      setPosition(6, 4);
      break;
    }

    initCamera(owner.actors2[0].pointCount - 1 - 1);
    setState(7);
  }

  private void advanceFrame(int delta)
  {
    cellCount2 += delta;
    // Past the last frame the clip holds its last frame. Unless boosted, the four cars settle over
    // 10 physics sub-steps and the scene syncs without sampling the clip.
    if (cellCount2 >= frameCount3) {
      cellCount2 = (short)(frameCount3 - 1);
      if (!owner.controller.boosted) {
        for (int i = 0; i < 10; i++)
        {
          for (int j = 0; j < 4; j++) {
              actors[j].tick(delta, 1310);
          }
          // Velocities are cleared after tick in every sub-step, so collisions and stepPhysics
          // start from zero.
          for (int j = 0; j < 4; j++) {
            actors[j].velX = 0; actors[j].velZ = 0; actors[j].vertVel = 0;
          }
          for (int j = 1; j < 4; j++) {
              actors[0].collideWith(actors[j], delta, 1310);
          }
          for (int j = 0; j < 4; j++) {
              actors[j].stepPhysics(delta, 1310);
          }
        }
        if (owner.controller.wrecked) {
          // Direction values carry 14 fraction bits, so the shift leaves the remaining speed along
          // the heading.
          actors[0].velX = (actors[0].dirX * (actors[0].maxSpeed - actors[0].forwardSpeed) >> 14);
          actors[0].velZ = (actors[0].dirY * (actors[0].maxSpeed - actors[0].forwardSpeed) >> 14);
          // When phase is positive, each component is shifted twice, down to a quarter.
          if (owner.controller.phase > 0) {
            actors[0].velX >>= 1;
            actors[0].velX >>= 1;
            actors[0].velZ >>= 1;
            actors[0].velZ >>= 1;
          }
        }
        owner.syncScene();
        return;
      }
      // A boosted clip switches to state 4 once and keeps sampling its final frame.
      if (mode != 4) {
        setState(4);
      }
    }
    int time = cellCount2 << 16;
    sampleVector(hudInts, time, cells[0], shortTableB[0]);
    sampleRotation(angVec, time, cells[1], shortTableB[1]);
    sampleRotation(effectInts, time, cells[2], shortTableB[2]);
    // effectInts[2] divides a 2^21 numerator, so the third channel of this track must never sample
    // to zero.
    int focalLength = 2097152 / effectInts[2];
    int halfHeight = owner.height >> 1;
    // The angle has 2^24 units per full turn. Doubling the half-angle and scaling by 360/2^24
    // gives degrees, so a half-angle of 2^21 yields 90.
    float fieldOfView = (owner.atan2Fixed(halfHeight, focalLength) << 1) * 360.0F / 1.6777216E07F;
    owner.cameraDistance = fieldOfView;
    owner.audio.setFov(owner.cameraDistance);
    owner.camX = owner.pressedKeys[0];
    owner.camZ = owner.pressedKeys[1];
    owner.cameraY2 = owner.pressedKeys[2];
    // Track angles are shifted left by 8 to reach the 2^24-per-turn scale of the base angles.
    owner.pitch = (owner.heldKeys[0] + (angVec[0] << 8));
    owner.heading = (owner.heldKeys[2] - (angVec[1] << 8));
    tempTransform.setIdentity();
    // 2.1457672e-05 is 360/2^24, which turns 2^24-per-turn angles into degrees for M3G. 0.00390625
    // is 1/256 for positions held with 8 fraction bits.
    tempTransform.postRotate(owner.heldKeys[2] * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
    tempTransform.postRotate(owner.heldKeys[0] * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
    tempTransform.postTranslate(-(hudInts[0] * 0.00390625F), -(hudInts[1] * 0.00390625F), hudInts[2] * 0.00390625F);
    // Transform.get fills a row-major 4x4, so elements 3, 7 and 11 hold the rotated offset, which
    // is added back in 1/256 units.
    tempTransform.get(cameraMatrix);
    GameCanvas owner2 = owner; owner2.camX = (int)(owner2.camX + cameraMatrix[3] * 256.0F);
    owner2 = owner; owner2.camZ = (int)(owner2.camZ + cameraMatrix[11] * 256.0F);
    owner2 = owner; owner2.cameraY2 = (int)(owner2.cameraY2 + cameraMatrix[7] * 256.0F);
    owner.cameraTransform.setIdentity();
    owner.cameraTransform.postTranslate(owner.camX * 0.00390625F, owner.cameraY2 * 0.00390625F, owner.camZ * 0.00390625F);
    owner.cameraTransform.postRotate(owner.heading * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
    owner.cameraTransform.postRotate(-(owner.pitch * 2.1457672e-05F), 1.0F, 0.0F, 0.0F);
    for (int index = 0; index < keyCount; index++) {
      // If the position track is empty, && skips the rotation sample and leaves the actor as it
      // was.
      if ((sampleVector(hudInts, time, animations[index][0], frames[index][0])) && (sampleRotation(angVec, time, animations[index][1], frames[index][1]))) {
        int oldX = owner.actors2[index].posX;
        int oldZ = owner.actors2[index].posZ;
        if (index > controller.gearIndex) this.owner.actors2[index].eliminated = true; else
          owner.actors2[index].eliminated = false;
        owner.actors2[index].posX = owner.pressedKeys[0];
        owner.actors2[index].posZ = owner.pressedKeys[1];
        owner.actors2[index].height = owner.pressedKeys[2];
        owner.actors2[index].pitchAngle = (owner.heldKeys[0] + (angVec[0] << 8));
        owner.actors2[index].rollAngle = (owner.heldKeys[1] + (angVec[2] << 8));
        owner.actors2[index].heading = (owner.heldKeys[2] - (angVec[1] << 8));
        tempTransform.setIdentity();
        tempTransform.postRotate(owner.heldKeys[2] * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
        tempTransform.postTranslate(-hudInts[0] * 0.00390625F, -(hudInts[1] * 0.00390625F), hudInts[2] * 0.00390625F);
        tempTransform.get(cameraMatrix);
        RaceCar car1 = owner.actors2[index]; car1.posX =  (int)(car1.posX + cameraMatrix[3] * 256.0F);
        RaceCar car2 = owner.actors2[index]; car2.posZ =  (int)(car2.posZ + cameraMatrix[11] * 256.0F);
        RaceCar car3 = owner.actors2[index]; car3.height= (int)(car3.height + cameraMatrix[7] * 256.0F);
        owner.actors2[index].distToPlayer = 0;
        // motionTicks advances only when X or Z changed. A change in height alone does not count.
        if ((oldX != owner.actors2[index].posX) || (oldZ != owner.actors2[index].posZ)) {
          owner.actors2[index].renderer.motionTicks += 300;
        }
        owner.actors2[index].rebuildTransform();
      }
    }
    owner.updateVisibleCells();
  }

}
