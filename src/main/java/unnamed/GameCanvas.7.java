package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

	private static byte[] fileIdentifier = {-85, 74, 83, 82, 49, 56, 52, -69, 13, 10, 26, 10};
	private int cameraMode;
	private GameCanvas owner;
	private float ratio;
	private int[] checkpointTimes;
	private boolean fireHeld;
	private boolean advanceRequested;
	private boolean crashedFlag;
	private int[] stageTolerances;
	private int pathOffsetA;
	private int pathOffsetB;
	private int pathOffsetC;
	private int pathOffsetD;
	private int pathOffsetE;
	private int pathCountA;
	private int pathCountB;
	private int pathCountC;
	private int pathCountD;
	private int pathCountE;
	private short[] pathDataC;
	private short[] pathDataD;
	private short[] pathDataE;
	private RaceCar[] actorPool;
	private int spawnTimer;
	private Random random;
	byte statusByte;
	int cooldown;
	int mode;
	int elapsed;
	int idleTime;
	int frame;
	int heading;
	int damageTimer;
	int shakeTimer;
	short[] pathDataA;
	short[] pathDataB;
	int camX;
	int camZ;
	byte[][] tileData;
	boolean loaded;
	boolean loaded2;
	boolean muted;
	int flags;
	boolean cutsceneOn;
	boolean dirty2;
	GameSession activePanel;
	int angle;
	int stageIndex;
	int cameraLimit;
	int racePosition;
	RaceCar[] actors;
	RaceCar[] decoyActors;
	RaceCar[] enemies;
	RaceCar[] actors2;


	private void updateFrame(int dt) {
		if (damageTimer > 0) {
			damageTimer -= dt;
			if (damageTimer < 0) {
				damageTimer = 0;
			}
		}
		if (shakeTimer > 0) {
			// While the shake timer runs, time is slowed to a third, and everything below uses the
			// reduced dt. A step under 3 ms becomes 0, which skips all car physics for this call.
			dt /= 3;
			shakeTimer -= dt;
			if (shakeTimer < 0) {
				shakeTimer = 0;
			}
			updateCamera();
		}
		if (mode == 1 && (flags & 8) == 0) {
			elapsed += dt;
			// Integer division truncates, so idle time starts counting only once elapsed passes
			// 4000, not 5000.
			if ((5000 - elapsed) / 1000 <= 0) {
				idleTime += dt;
			}
		}
		// Bit 0x10000 of frame is a one-shot request. It advances cameraMode through 0, 1, 2 and
		// is cleared so it fires once.
		if ((frame & 0x10000) == 65536) {
			cameraMode++;
			if (cameraMode >= 3) {
				cameraMode = 0;
			}
			updateCamera();
			frame &= ~0x10000;
		}
		if (dt != 0) {
			int sortIdx = 1;
			// dt is non-zero here, so this division is safe. For example, dt = 50 gives invStep =
			// 1310.
			int invStep = 65536 / dt;
			// insertion sort of the cars by rankOffset
			while (sortIdx < 10) {
				int j = sortIdx;
				int rank = enemies[sortIdx].rankOffset;
				RaceCar temp = enemies[sortIdx];
				while (enemies[j - 1].rankOffset > rank) {
					enemies[j] = enemies[j - 1];
					if (--j <= 0) {
						break;
					}
				}
				sortIdx++;
				enemies[j] = temp;
			}
			for (int k = 0; k < 10; k++) {
				actors2[k].integrate(dt);
			}
			if (elapsed < 4000) {
				// Before 4000 ms, all cars are held still unless an early start is allowed. In
				// that case only the player ticks, with airTimer forced very high.
				if (owner.controller.allowEarlyStart) {
					actors[0].airTimer = 500000000;
					actors[0].tick(dt, invStep);
				} else {
					for (int k = 0; k < 10; k++) {
						enemies[k].speed = 0;
						enemies[k].velX = 0;
						enemies[k].velZ = 0;
						enemies[k].pitchRate = 0;
						enemies[k].rollRate = 0;
						enemies[k].yawRate = 0;
						enemies[k].rescueTimer = 0;
					}
				}
			} else {
				for (int k = 0; k < 10; k++) {
					actors2[k].tick(dt, invStep);
				}
			}
			// Each pair is tested once (m > k). Only active, recently hit cars within 1500 on both
			// axes are tested.
			for (int k = 0; k < 10; k++) {
				if (!enemies[k].eliminated && enemies[k].sinceCollision <= 2000) {
					for (int m = k + 1; m < 10; m++) {
						if (enemies[m].eliminated || 
						enemies[m].sinceCollision > 2000 ||
						Math.abs(enemies[k].posX - enemies[m].posX) >= 1500
						 || Math.abs(enemies[k].posZ - enemies[m].posZ) >= 1500) {
							continue;
						}
						enemies[k].collideWith(enemies[m], dt, invStep);
					}
				}
			}
			if (!owner.controller.boosted) {
				if (elapsed >= 6000) {
					spawnTimer += dt;
					// respawn one removed decoy car a little behind the player
					if (owner.controller.phase > 0 && spawnTimer > 1000) {
						int k = 0;
						while (k < owner.controller.phase) {
							if (decoyActors[k].eliminated == false) {
								k++;
								continue;
							}
							decoyActors[k].eliminated = false;
							decoyActors[k].lapCount = actors[0].lapCount;
							decoyActors[k].damageAccum = 0;
							int m = actors[0].pathIndex - 2;
							decoyActors[k].aiMode = 0;
							if (m < 0) {
								m = 0;
							}
							int speedLim = actors[0].speed + 3000;
							// The launch speed is the player's speed plus 3000, but never under a
							// quarter of the decoy's maxSpeed.
							if (speedLim < decoyActors[k].maxSpeed >> 2) {
								speedLim = decoyActors[k].maxSpeed >> 2;
							}
							// Path points are 5 shorts each: x, z, then a heading. The heading is
							// shifted into the 24-bit angle range and turned by 2^22, a quarter of
							// that range.
							decoyActors[k].heading = ((decoyActors[k].trackPoints[m * 5 + 2] << 8) + 4194304 & 16777215);
							decoyActors[k].spunOut = false;
							decoyActors[k].reversed = false;
							decoyActors[k].posZ = decoyActors[k].trackPoints[m * 5 + 1] << 4;
							decoyActors[k].posX = decoyActors[k].trackPoints[m * 5] << 4;
							decoyActors[k].pathIndex = m;
							decoyActors[k].snapToSegment(m);
							decoyActors[k].sinceCollision = 2000;
							decoyActors[k].sinceStart = 0;
							decoyActors[k].velX = (-lookupSin(decoyActors[k].heading >> 8) * speedLim >> 14);
							decoyActors[k].velZ = (-lookupCos(decoyActors[k].heading >> 8) * speedLim >> 14);
							decoyActors[k].speed = 0;
							decoyActors[k].wasBoosting = false;
							decoyActors[k].spinRate = 0;
							decoyActors[k].smoothedSpeed = decoyActors[k].maxSpeed;
							decoyActors[k].modeTimer = 0;
							decoyActors[k].lastForwardSpeed = 0;
							decoyActors[k].damageAccum = 0;
							spawnTimer = 0;
							break;
						}
					}
					for (int k = 0; k < owner.controller.phase; k++) {
						// A decoy is retired only after 1000 ms alive, once it has gone 14000
						// without a hit or has fallen more than 4 behind.
						if (decoyActors[k].eliminated || (decoyActors[k].sinceCollision <= 14000 && decoyActors[k].raceGap <= 4) || decoyActors[k].sinceStart <= 1000) {
							continue;
						}
						decoyActors[k].eliminated = true;
					}
				}
				if (owner.controller.segmentEndB != -1) {
					for (int k = 0; k < 3; k++) {
						RaceCar rival = actorPool[k];
						// While the player spins hard, idle rivals try a fresh spawn on path E
						// each frame. A spawn needs a point 20000 to 51000 away (Manhattan
						// distance), ahead of the camera, and at least 1000 from every other
						// active car. If it fails, the rival stays eliminated and retries next
						// frame.
						if (actors[0].spinRate > 2000 && (rival.sinceCollision > 2000 || rival.eliminated)) {
							rival.eliminated = true;
							rival.spinRate = 0;
							rival.velX = 0;
							rival.velZ = 0;
							rival.setTrack(pathDataE, pathOffsetE, pathCountE);
							rival.spunOut = false;
							rival.reversed = false;
							// Shifting before Math.abs keeps the argument from being
							// Integer.MIN_VALUE, so the slot is always in 0 to pointCount-1.
							int slot = Math.abs(random.nextInt() >> 16) % rival.pointCount;
							int base = slot * 5;
							int dxA = actors[0].posX - (rival.trackPoints[base] << 4);
							int dzA = actors[0].posZ - (rival.trackPoints[base + 1] << 4);
							int dist = Math.abs(dxA) + Math.abs(dzA);
							if (dist <= 20000 || dist >= 51000) {
								continue;
							}
							int fwdX = -lookupSin(heading >> 8);
							int fwdZ = -lookupCos(heading >> 8);
							int cx = rival.trackPoints[base] << 4;
							int cz = rival.trackPoints[base + 1] << 4;
							// only spawn ahead of the camera
							if ((cx - camX) * fwdX + (cz - camZ) * fwdZ <= 0) {
								continue;
							}
							int n;
							for (n = 0; n < 10; n++) {
								RaceCar other = enemies[n];
								if (!other.eliminated && other.carIndex != rival.carIndex) {
									int ddx = other.posX - cx;
									int ddz = other.posZ - cz;
									if (ddx * ddx + ddz * ddz < 1000000) {
										break;
									}
								}
							}
							if (n == 10) {
								rival.eliminated = false;
								rival.aiMode = 0;
								rival.lapCount = 0;
								int maxSpeed = rival.maxSpeed;
								if (!rival.reversed) {
									rival.heading = ((rival.trackPoints[base + 2] << 8) + 4194304 & 16777215);
								} else {
									rival.heading = (-rival.trackPoints[base + 2] << 8) - 4194304 & 16777215;
								}
								rival.posX = cx;
								rival.posZ = cz;
								rival.lapCount = actors[0].lapCount;
								rival.pathIndex = slot;
								rival.snapToSegment(slot);
								rival.sinceCollision = 0;
								rival.sinceStart = 0;
								rival.velX = (-lookupSin(rival.heading >> 8) * maxSpeed >> 14);
								rival.velZ = (-lookupCos(rival.heading >> 8) * maxSpeed >> 14);
								rival.vertVel = 0;
								rival.speed = 0;
								rival.wasBoosting = false;
								rival.spinRate = 0;
								rival.smoothedSpeed = rival.maxSpeed;
								rival.integrate(dt);
								rival.damageAccum = 0;
								rival.steerAssist = 0;
								rival.modeTimer = 0;
								// The spawn point list is kept in altTrackPoints before the rival
								// switches back to path A for driving.
								rival.altTrackPoints = rival.trackPoints;
								rival.setTrack(pathDataA, pathOffsetA, pathCountA);
							}
							continue;
						}
						if (rival.sinceCollision > 2000) {
							rival.eliminated = true;
							rival.spinRate = 0;
							rival.velX = 0;
							rival.velZ = 0;
							continue;
						}
						int dx = actors[0].posX - rival.posX;
						int dz = actors[0].posZ - rival.posZ;
						// A rival is retired once it is more than 2000 from the player and behind
						// the camera's heading.
						if (Math.abs(dx) + Math.abs(dz) <= 2000 || dx * -lookupSin(heading >> 8) + dz * -lookupCos(heading >> 8) <= 0) {
							continue;
						}
						// 2001 marks the rival as free, so the spawn branch can reuse it on a
						// later pass.
						rival.sinceCollision = 2001;
						rival.eliminated = true;
						rival.spinRate = 0;
						rival.velX = 0;
						rival.velZ = 0;
					}
				}
			}
			for (int k = 0; k < 10; k++) {
				actors2[k].stepPhysics(dt, invStep);
			}
		}
		if (mode == 1) {
			// flag becomes 0 when the player and a nearby decoy are both slower than 6000, which
			// means the player is boxed in.
			int flag = 1;
			if (Math.abs(actors[0].speed) < 6000) {
				for (int k2 = 0; k2 < owner.controller.phase; k2++) {
					if (decoyActors[k2].eliminated == false && decoyActors[k2].distToPlayer < 2500 && Math.abs(decoyActors[k2].speed) < 6000) {
						flag = 0;
						actors[0].elapsedStart += dt;
						break;
					}
				}
			}
			if (actors[0].elapsedStart > 0) {
				if (flag != 0) {
					// Once past 1000 ms, the countdown keeps running until 4000 even if the player
					// breaks free.
					if (actors[0].elapsedStart <= 1000 || actors[0].elapsedStart >= 4000) {
						if (actors[0].elapsedStart > 1000) {
							owner.setStatusMessage(owner.hudScene2.texts[185], false);
						}
						actors[0].elapsedStart = 0;
					} else {
						actors[0].elapsedStart += dt;
					}
				}
				if (actors[0].elapsedStart > 1000) {
					// This shows the seconds left. For example, elapsedStart = 2300 shows 3. Past
					// 5000 the decoys switch to aiMode 4 and the state changes to 5.
					owner.setStatusMessage(owner.hudScene2.texts[186] + " " + ((5000 - actors[0].elapsedStart) / 1000 + 1), false);
					if (actors[0].elapsedStart > 5000) {
						for (int k2 = 0; k2 < owner.controller.phase; k2++) {
							decoyActors[k2].aiMode = 4;
						}
						setState(5);
					}
				}
			}
		} else if (mode == 4 || mode == 5) {
			// Damping is 5% per call and does not scale with dt.
			actors[0].velX = (int) (actors[0].velX * 0.95f);
			actors[0].velZ = (int) (actors[0].velZ * 0.95f);
			if (mode == 5) {
				int side = owner.random.nextInt() & 1;
				RaceCar lead = actors[0];
				int offX = (lead.world.random.nextInt() & 16384) - 8192;
				int offZ = (lead.world.random.nextInt() & 16384) - 8192;
				lead.spawnParticle(0, 250, 2000, lead.posX + (lead.wheels[side].screenX + offX >> 8) >> 1, lead.posZ - (lead.wheels[side].originY + offZ >> 8) >> 1, (lead.wheels[side].offsetZ >> 8) + 15);
			}
			for (int k = 0; k < owner.controller.phase; k++) {
				decoyActors[k].velX = (int) (decoyActors[k].velX * 0.95f);
				decoyActors[k].velZ = (int) (decoyActors[k].velZ * 0.95f);
			}
		}
		followTarget(dt);
		updateView(dt);
		updateVisibleCells();
		if (mode == 1) {
			// Place is 1 plus each rival that is ahead (negative gap) or level with a higher
			// tickCount.
			int place = 1;
			for (int i = 1; i < owner.controller.gearIndex + 1; ++i) {
				if (actors[i].raceGap >= 0) {
					if (actors[i].raceGap == 0 && actors[0].tickCount < actors[i].tickCount) {
						++place;
					}
					continue;
				}
				++place;
			}
			racePosition = place;
			if (actors[0].lapStamp > 0) {
				startPlayback();
			}
		}
		switch (owner.controller.turnType) {
			case 2: {
				if (actors[1].speedTier == 3 && actors[1].stateTimer == 0 && !crashedFlag) {
					actors[1].stateTimer = actors[1].stateStart;
					actors[1].phase = 1;
					crashedFlag = true;
				}
				if (elapsed >= 4000) {
					int stage = stageIndex;
					// This reads checkpointTimes[stage + 1]. stageIndex stops advancing at 4, so
					// at least 6 entries are needed.
					int start = checkpointTimes[stage];
					float span = checkpointTimes[stage + 1] - start;
					int speed = actors[0].speed;
					if (span != 0.0f) {
						ratio = (speed - start) / span;
					} else {
						ratio = speed - start;
					}
					int sampleLo = actors[0].sampleA[stage];
					int sampleHi = actors[0].sampleC[stage];
					int tolerance = stageTolerances[stage];
					RaceCar lead = actors[0];
					int interp;
					lead.gaugeValue = interp = (int) (ratio * (sampleHi - sampleLo) + sampleLo);
					angle = interp / 100 << 1;
					if (interp >= owner.stageThresholds[stage] + 1000) {
						if ((cameraLimit -= 5) < 0) {
							cameraLimit = 0;
						}
					} else if ((cameraLimit += 5) > 100) {
						cameraLimit = 100;
					}
					if (interp < actors[0].sampleB[stage]) {
						fireHeld = false;
					} else {
						fireHeld = true;
					}
					if (stageIndex < 2 && actors[0].phase != 3) {
						actors[0].phase = 2;
						actors[0].stateTimer = 0;
					}
					if (((frame & 256) == 256 || (frame & 2097152) == 2097152) && actors[0].phase == 0) {
						actors[0].stateTimer = actors[0].stateStart;
						actors[0].phase = 1;
					}
					if (!advanceRequested || stageIndex >= 4) {
						break;
					}
					fireHeld = false;
					advanceRequested = false;
					++stageIndex;
					// There is no penalty within plus or minus tolerance of sampleHi. Otherwise
					// cameraLimit changes by (sampleHi - interp) / 100.
					if (interp <= sampleHi + tolerance) {
						if (interp >= sampleHi - tolerance) {
							break;
						}
						cameraLimit -= (sampleHi - interp) / 100;
						break;
					}
					cameraLimit -= (sampleHi - interp) / 100;
				}
				break;
			}
		}
		// The track bindings for turnType 2 are reapplied on every call.
		if (owner.controller.turnType == 2) {
			actors[0].setTrack(pathDataB, pathOffsetB, pathCountB);
			actors[1].setTrack(pathDataA, pathOffsetA, pathCountA);
			actors[2].setTrack(pathDataC, pathOffsetC, pathCountC);
			actors[3].setTrack(pathDataD, pathOffsetD, pathCountD);
		}
	}


}
