package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

public final class GameCanvas extends Canvas implements Runnable {
  // JSR 184 (M3G) file identifier
  private static byte[] m3gFileIdentifier = {-85, 74, 83, 82, 49, 56, 52, -69, 13, 10, 26, 10};

  private void updateCamera(final int deltaTime) {
    cameraDistance = 90.f + baseAngle + distanceOffset;
    if (actors[0].phase == 1) {
      if (actors[0].stateTimer > (actors[0].stateStart >> 2))
        cameraDistance += (actors[0].stateStart - actors[0].stateTimer) * 0.01f;
      else
        cameraDistance += actors[0].stateTimer * 0.025f;
    }

    // This keeps the value passed to setFov within 20..120.
    if (cameraDistance >= 120.f) cameraDistance = 120.f;
    else if (cameraDistance <= 20.f) cameraDistance = 20.f;
    if (done) {
      owner.audio.setFov(cameraDistance);
    }

    int camAngle = cameraYaw;
    int camAngleY = cameraPitch;
    boolean camSet = false;
    if (mode != 2 && mode != 10) {
      heightOffset = actors[0].speed >> 6;
      if (actors[0].pushTimer > 0) {
        int shakeAmount = actors[0].pushTimer;
        // Capping pushTimer itself also keeps it at 1200 for later frames.
        if (shakeAmount > 1200) {
          shakeAmount = 1200;
          actors[0].pushTimer = shakeAmount;
        }
        heightOffset -= (shakeAmount >> 5);
        camAngle += shakeAmount << 7;
      }
      // The clamp applies before the phase term and baseHeight are added, so the final value can
      // leave -200..500.
      if (heightOffset < -200) heightOffset = -200;
      else if (heightOffset > 500) heightOffset = 500;
      if (actors[0].phase == 1)
        heightOffset += (actors[0].stateTimer - (actors[0].stateStart >> 1)) / 50;
      heightOffset += baseHeight;
    } else {
      heightOffset = baseHeight;
    }
    int heightOffsetX, heightOffsetZ;
    heightOffsetX = lookupSine(heading >> 8) * heightOffset >> 14;
    heightOffsetZ = lookupCosine(heading >> 8) * heightOffset >> 14;

    if (damageTimer > 0) {
      // The shake is up to about ±0.35 degrees (16384 units) on each axis.
      camAngle += (rand.nextInt() & 32767) - 16383;
      camAngleY += (rand.nextInt() & 32767) - 16383;
    }

    if (distanceOffset == 0) {
      intM = camX - (heightOffsetX << 1);
      intS = camZ - (heightOffsetZ << 1);
    } else {
      intM = camX;
      intS = camZ;
    }

    camera.setIdentity();
    // Positions carry 8 fraction bits, so 0.00390625 (1/256) converts them to scene units.
    camera.postTranslate(
        (camX + heightOffsetX) * 0.00390625f,
        (cameraY2 + cameraZ2 + cameraLift) * 0.00390625f,
        (camZ + heightOffsetZ) * 0.00390625f);
    if (mode == 2) {
      // Angles are 24-bit fractions of a turn (16777216 per turn, masked with 0xffffff).
      // 2.1457672e-5 is 360/16777216, which turns them into the degrees postRotate expects.
      camera.postRotate(savedYaw * 2.1457672e-5f, 0.0f, 1.0f, 0.0f);
      camera.postRotate(camAngle * 2.1457672e-5f, 1.0f, 0.0f, 0.0f);
      camera.postRotate(0 * 2.1457672e-5f, 0.0f, 0.0f, 1.0f);
      camera.postRotate(camAngleY * 2.1457672e-5f, 0.0f, 1.0f, 0.0f);
      camSet = true;
    } else if (mode == 10) {
      camera.postRotate(
          (savedYaw + 8388608) * 2.1457672e-5f, 0.0f, 1.0f, 0.0f); // look backward
      camera.postRotate(camAngle * 2.1457672e-5f, 1.0f, 0.0f, 0.0f);
      camera.postRotate(0 * 2.1457672e-5f, 0.0f, 0.0f, 1.0f);
      camera.postRotate(camAngleY * 2.1457672e-5f, 0.0f, 1.0f, 0.0f);
      camSet = true;
    }

    if (!camSet) {
      camera.postRotate(heading * 2.1457672e-5f, 0.0f, 1.0f, 0.0f);
      camera.postRotate(camAngle * 2.1457672e-5f, 1.0f, 0.0f, 0.0f);
      camera.postRotate(0 * 2.1457672e-5f, 0.0f, 0.0f, 1.0f);
      camera.postRotate(camAngleY * 2.1457672e-5f, 0.0f, 1.0f, 0.0f);
      // sample the ground left and right ahead of the camera to follow the slope
      float cameraBumpDistance = (6.5f - (cameraDistance) / 90.f);
      // At cameraDistance 90 the probes sit 5.5 * 256 = 1408 units ahead and 300 to each side.
      int bumpCheckDistanceClose = (int) (cameraBumpDistance * 256.0f);
      int bumpCheckSdinguish = -300;
      final int sinLookup = lookupSine(heading >> 8);
      final int cosLookup = lookupCosine(heading >> 8);
      activeLayer.screenX = actors[0].wheels[2].screenX;
      activeLayer.originY = actors[0].wheels[2].originY;
      activeLayer.offsetZ = actors[0].wheels[2].offsetZ;
      activeLayer.edgeIndex = actors[0].wheels[2].edgeIndex;
      final int third =
          camX
              + (sinLookup * bumpCheckDistanceClose >> 14)
              + (-cosLookup * bumpCheckSdinguish >> 14);
      final int fifth =
          camZ
              + (cosLookup * bumpCheckDistanceClose >> 14)
              + (sinLookup * bumpCheckSdinguish >> 14);
      // placeOnMesh takes coordinates with 8 extra fraction bits and Z negated. activeLayer first
      // holds the wheel's state.
      activeCamera.placeOnMesh(third << 8, -fifth << 8, activeLayer);
      // edgeIndex -1 means no mesh was found. The sample then falls back to the probe point at the
      // camera's own height.
      if (activeLayer.edgeIndex == -1) {
        activeLayer.screenX = third << 8;
        activeLayer.originY = -fifth << 8;
        activeLayer.offsetZ = cameraY2 << 8;
      }
      // This projects the sampled point onto the heading, giving how far ahead of the camera it
      // lies.
      final int sixth =
          (((activeLayer.screenX >> 8) - camX) * sinLookup
                  + ((-activeLayer.originY >> 8) - camZ) * cosLookup)
              >> 14;
      final int seventh = activeLayer.offsetZ;
      activeLayer.screenX = actors[0].wheels[3].screenX;
      activeLayer.originY = actors[0].wheels[3].originY;
      activeLayer.offsetZ = actors[0].wheels[3].offsetZ;
      activeLayer.edgeIndex = actors[0].wheels[3].edgeIndex;
      final int eight =
          camX
              + (sinLookup * bumpCheckDistanceClose >> 14)
              - (-cosLookup * bumpCheckSdinguish >> 14);
      final int nine =
          camZ
              + (cosLookup * bumpCheckDistanceClose >> 14)
              - (sinLookup * bumpCheckSdinguish >> 14);
      activeCamera.placeOnMesh(eight << 8, -nine << 8, activeLayer);
      if (activeLayer.edgeIndex == -1) {
        activeLayer.screenX = eight << 8;
        activeLayer.originY = -nine << 8;
        activeLayer.offsetZ = cameraY2 << 8;
      }
      final int ten =
          (((activeLayer.screenX >> 8) - camX) * sinLookup
                  + ((-activeLayer.originY >> 8) - camZ) * cosLookup)
              >> 14;
      // The nearer probe sets the run of the slope. The rise only counts when the ground ahead is
      // above the camera.
      int twelve = (sixth > ten) ? ten : sixth;
      // Both heights carry 8 fraction bits. Shifting the sum by 9 averages them and drops the
      // fraction in one step.
      int zero2 = seventh + activeLayer.offsetZ >> 9;
      int seven = 0;
      if (zero2 > cameraY2) {
        seven = atan2Fixed(zero2 - cameraY2, twelve) >> 8;
      }
      // ease the slope and then the pitch toward the new value
      heightSpring -= seven;
      // The spring's decay factor depends on deltaTime.
      heightSpring = heightSpring * expDecay(-deltaTime << 3) >> 16;
      heightSpring += seven;
      int pitchTarget = heightSpring << 8;
      pitch -= pitchTarget;
      // Each call keeps 200/256 (about 78%) of the remaining gap to the target.
      pitch = pitch * 200 >> 8;
      pitch += pitchTarget;
      float revert = -(pitch * 2.1457672e-5f);
      camera.postRotate(revert, 1.0f, 0.0f, 0.0f);
      // The constants multiply to 1/256, so the camera moves forward by twelve scene units after
      // scaling, plus 2 up.
      camera.postTranslate(0.0f, 2.0f, twelve * 0.00390625f * 256.0f * 0.00390625f);
      // cameraLift only takes effect in the first translate of the next call.
      cameraLift = cameraY;
    }
  }

  private void updateCameraTarget(final int deltaTime) {
    if (done) {
      if (cameraSpots != null) {
        int bestDistance = 999999999;
        int bestSpot = -1;
        for (int spot = 0; spot < cameraSpotCount; spot++) {
          // The shift applies to the difference, because - binds tighter than >>. Scaling down by
          // 16 keeps dx*dx + dz*dz small.
          int dx = cameraSpots[(spot << 2) + 1] - actors[0].posX >> 4;
          int dz = cameraSpots[(spot << 2) + 2] - actors[0].posZ >> 4;
          int distance = dx * dx + dz * dz;
          if (distance < bestDistance) {
            bestSpot = spot;
            bestDistance = distance;
          }
        }
        // a fixed camera spot close enough to the player takes over
        if (bestDistance < 400000) {
          camX = cameraSpots[(bestSpot << 2) + 1];
          camZ = cameraSpots[(bestSpot << 2) + 2];
          cameraY2 = cameraSpots[(bestSpot << 2) + 3];
          int dx = camX - actors[0].posX >> 4;
          int dz = camZ - actors[0].posZ >> 4;
          savedYaw = owner.atan2Fixed(dx, dz) & 0xffffff;
          heading = savedYaw;
          distanceOffset = -60.0f;
          // Only the first takeover stores the view, so moving from spot to spot still restores
          // the earlier view.
          if (savedCameraView == -1) {
            savedCameraView = cameraView;
          }
          cameraView = 2;
          applyCameraMode();
          return;
        }
        // A nonzero distanceOffset means a spot was active on the last call, so leaving it
        // restores the saved view.
        if (distanceOffset != 0.0f) {
          cameraView = savedCameraView;
          savedCameraView = -1;
          applyCameraMode();
        }
        distanceOffset = 0.0f;
      }
      camX = actors[0].posX;
      camZ = actors[0].posZ;
      cameraY2 = actors[0].posY;
      savedYaw = actors[0].yaw;
      if (gameState == 5) {
        // 1048576 is a sixteenth of a turn (22.5 degrees).
        savedYaw = heading + 1048576;
      }
      if (actors[0].onGround && owner.mode != 2) {
        if (actors[0].velX == 0 && actors[0].velZ == 0) {
          savedYaw = actors[0].yaw;
        } else {
          savedYaw = atan2Fixed(-actors[0].velX, -actors[0].velZ) & 0xffffff;
        }
      }
      if (gameState == 4 && owner.sequence.step == 0) {
        NavMesh ground = new NavMesh();
        // Mesh coordinates carry 8 more fraction bits than camX, which is pose << 4, and take Z
        // negated.
        activeCamera.placeOnMesh(
            actors2[0].startPose[0] << 12, -actors2[0].startPose[1] << 12, ground);
        camX = actors2[0].startPose[0] << 4;
        camZ = actors2[0].startPose[1] << 4;
        cameraY2 = ground.offsetZ >> 8;
        // The startPose angle is shifted from 16 to 24 bits, and 4194304 adds a quarter turn.
        savedYaw = (actors2[0].startPose[2] << 8) + 4194304;
        heading = (actors2[0].startPose[2] << 8) + 4194304;
        actors[0].stateTimer = 0;
        damageTimer = 0;
        cameraView = 10;
        applyCameraMode();
        return;
      }
      savedYaw &= 0xffffff;
      // keep the heading within half a turn of the target
      if (heading - savedYaw > 8388608) heading -= 16777216;
      else if (heading - savedYaw < -8388608) heading += 16777216;
      // Differences under 25000 (about 0.54 degrees) snap straight to the target.
      if (Math.abs(heading - savedYaw) >= 25000) {
        heading -= savedYaw;
        if (elapsedTime > 5000 && actors[0].onGround) {
          // Turn speed grows with squared speed and is capped by maxTurnRate.
          int turnRate =
              (actors[0].velX * actors[0].velX + actors[0].velZ * actors[0].velZ >> 16) * 80;
          int maxTurnRate = 10000;
          if (!actors[0].drifting) {
            if (actors[0].driftAmount > 0) {
              if (actors[0].driftAmount < 1024) {
                // driftAmount 0 gives 10000 and 1024 or more gives 1250. For example, 512 gives
                // 1250 + 4375 = 5625.
                maxTurnRate = 1250 + (8750 * (1024 - actors[0].driftAmount) >> 10);
              } else {
                maxTurnRate = 1250;
              }
            }
          } else {
            maxTurnRate = 1250;
          }
          if (turnRate <= maxTurnRate) {
            maxTurnRate = turnRate;
          }
          if (heading > 0) {
            heading -= deltaTime * maxTurnRate;
            if (heading < 0) heading = 0;
          } else if (heading < 0) {
            heading += deltaTime * maxTurnRate;
            if (heading > 0) heading = 0;
          }
        } else {
          // Shifting each factor by 4 and the product by 8 scales by expDecay/65536, the same
          // scale as the >> 16 used for heightSpring, while keeping the product smaller than an
          // unshifted multiply would be.
          heading = (heading >> 4) * (expDecay(-deltaTime * 12) >> 4) >> 8;
        }
        heading += savedYaw;
      } else {
        heading = savedYaw;
      }
      heading &= 0xffffff;
    }
  }

  final void loadImage(final int offset, final boolean mipMapping) {
    // The high half of assettable[offset+2] indexes a record. Its low 16 bits are a reference
    // count and its high 16 bits the image slot. The next word's low half is the file number.
    final short i = (short) (owner.assettable[offset + 2] >> 16);
    short ref = (short) (owner.assettable[i] & 65535);
    final short imgidx = (short) (owner.assettable[i] >> 16);
    final short file = (short) (owner.assettable[i + 1] & 65535);
    assertRelease(
        ref >= 0, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp", 1030, owner);
    final int newRef = ref + 1;
    // Only the first reference loads the PNG; later ones just count.
    if (0 == ref) {
      loadImageIntoSlot("/" + Integer.toString(file) + ".png", imgidx, false);
      if (0 != 0) loadImageIntoSlot("/f/" + Integer.toString(file) + ".png", imgidx, true);
    }
    // This keeps the high half (the slot index) and replaces only the count.
    owner.assettable[i] = (owner.assettable[i] & 0xFFFF0000) | newRef;
  }

  final void unloadImage(final int offset) {
    final int i = (short) (owner.assettable[offset + 2] >> 16);
    int ref = (short) (owner.assettable[i] & 65535);
    ref--;
    final short imgidx = (short) (owner.assettable[i] >> 16);
    if (0 == ref) {
      assertRelease(
          images[imgidx] != null,
          "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp",
          1184,
          owner);
      images[imgidx] = null;
    }
    // An unload past zero leaves the count at 0 instead of going negative.
    if (ref < 0) ref = 0;
    owner.assettable[i] = (owner.assettable[i] & 0xFFFF0000) | ref;
  }

  final void releaseData(final int offset) {
    final short i = (short) (owner.assettable[offset + 1] & 65535);
    int ref = (short) (owner.assettable[i] & 65535);
    assertRelease(
        ref != 0, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp", 1351, owner);
    ref--;
    if (0 == ref) {
      final short dataidx = (short) (owner.assettable[i] >> 16);
      assertRelease(
          tdata[dataidx] != null,
          "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp",
          1356,
          owner);
      tdata[dataidx] = null;
      // Collection is requested only when the last reference is released.
      System.gc();
    }
    owner.assettable[i] = (owner.assettable[i] & 0xFFFF0000) | ref;
  }

  final void loadData(final int offset) {
    try {
      final short i = (short) (owner.assettable[offset + 1] & 65535);
      short ref = (short) (owner.assettable[i] & 65535);
      assertRelease(
          ref >= 0, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp", 1315, owner);
      final int newRef = ref + 1;
      if (0 == ref) {
        final short dataidx = (short) (owner.assettable[i] >> 16);
        assertRelease(
            tdata[dataidx] == null,
            "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp",
            1320,
            owner);
        // A .dat resource starts with an int length followed by that many bytes.
        String file = "/" + Integer.toString(dataidx) + ".dat";
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(file));
        int datlen = dis.readInt();
        tdata[dataidx] = new byte[datlen];
        dis.readFully(tdata[dataidx]);
        dis.close();
      }
      owner.assettable[i] = (owner.assettable[i] & 0xFFFF0000) | newRef;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * This clears and then fills up to 201 slots of strings, and returns how many were reached.
   */
  final int loadStrings(final String[] strings, final String filename, final int len) {
    try {
      for (int i = 0; i < 201; i++) strings[i] = null;

      DataInputStream dis = null;
      int i = 0;

      try {
        dis = new DataInputStream(getClass().getResourceAsStream("/" + filename));
        final int datlen = dis.available();
        final byte[] dat = new byte[datlen];
        final byte[] dat2 = new byte[datlen + 2];
        dis.readFully(dat);
        // prepend the length so the data can be read as one UTF string
        dat2[0] = (byte) (datlen >> 8);
        dat2[1] = (byte) datlen;
        for (int j = 0; j < datlen; j++) dat2[j + 2] = dat[j];
        final ByteArrayInputStream bais = new ByteArrayInputStream(dat2);
        dis.close();
        dis = null;
        dis = new DataInputStream(bais);
        String str;
        try {
          str = DataInputStream.readUTF(dis);
        } catch (Exception e) {
          str = "";
        }
        int pos = 0;
        boolean more = true;
        boolean full = false;
        while (!full) {
          if (strings[i] == null) strings[i] = "";

          if (more) {
            char c = str.charAt(pos++);
            // A '\r' is dropped, a '\n' starts the next slot, and a backslash followed by n
            // becomes a newline inside the string.
            if (c != '\n' && c != '\r') {
              c = (char) toCodePage((int) c);
              if (strings[i].endsWith("\\") && c == 'n') {
                strings[i] = strings[i].substring(0, strings[i].length() - 1);
                c = '\n';
              }
              strings[i] += c;
            } else if (c == '\n' && ++i < 201) {
              strings[i] = "";
            }
            if (pos >= str.length()) more = false;
          } else {
            // Once the text runs out, each remaining slot gets the marker for language cooldownG.
            switch (cooldownG) {
              case 0:
                strings[i++] = "English!";
                break;
              case 1:
                strings[i++] = "French!";
                break;
              case 2:
                strings[i++] = "Italian!";
                break;
              case 3:
                strings[i++] = "German!";
                break;
              case 4:
                strings[i++] = "Spanish!";
                break;
              default:
                strings[i++] = "Random!";
            }
          }
          if (i >= 201) full = true;
        }
      } catch (Exception e) {
        // On a read error the count reached so far is returned, and filled slots stay as they are.
        return i;
      } finally {
        if (dis != null) {
          dis.close();
        }
      }
      return i;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  private Image[] images;
  private NavMesh activeLayer;
  private int pitch;
  private int heightOffset;
  private int cameraLift;
  private int baseHeight;
  private int cameraY;
  private int cameraZ2;
  private int cameraYaw;
  private int cameraPitch;
  private int cameraView;
  private int heightSpring;
  private boolean initialized;
  private GameCanvas owner;
  private int cameraSpotCount;
  private int[] cameraSpots;
  private int baseAngle;
  private int cameraY2;
  private int savedYaw;
  private float cameraDistance;
  private int savedCameraView;
  private Random rand;
  int cooldownG;
  float distanceOffset;
  int gameState;
  int elapsedTime;
  Transform camera;
  boolean done;
  int heading;
  int mode;
  int damageTimer;
  NavMesh activeCamera;
  int camX;
  int camZ;
  int intM;
  int[] assettable;
  byte[][] tdata;
  boolean muted;
  boolean paused;
  boolean loaded;
  int counter;
  int cooldownO;
  Flag flag;
  Renderer audio;
  int intS;
  RaceCar[] actors;
  RaceCar[] actors2;
  int flags;
}
