package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * One car in the race: the player, an opponent, a police decoy or a traffic ghost. Each frame the
 * canvas calls integrate, then tick, collideWith for close pairs, and stepPhysics.
 *
 * Units are the canvas's: positions carry 8 fraction bits (posX and posZ on the ground, height
 * up, as in the scene), speeds are position units a second, angles are 24-bit turns and path
 * points are five shorts (x, z, 16-bit heading, nav-mesh triangle, spare) scaled by 16.
 */
final class RaceCar {

    // The cars are released when the race clock reaches this.
    static final int START_TIME = 4000;
    /**
     * Five gears, matching the five figures per gear read for each tune.
     */
    private static final int GEARS = 5;
    /**
     * alpha / OPAQUE is the meshes' alpha factor, so an alpha of 64 draws a car at half opacity.
     */
    private static final int OPAQUE = 128;

    // Figures to speeds, in position units a second (and a second squared).
    private static final int SPEED_PER_POWER = 100;
    private static final int ACCEL_PER_POWER = 16;
    private static final int TORQUE_SHIFT = 4;
    /**
     * A drag gear's top speed is its gear speed * 117, so a figure of 60 allows 7020 units a
     * second.
     */
    static final int MPH_TO_SPEED = 117;
    private static final int GRIP_PER_BRAKE = 20;
    private static final int BRAKE_ACCEL = 250;
    private static final int COAST_DECEL = 400;
    // Sideways speed falls by grip / 40 of itself a second.
    private static final int GRIP_TIME = 40000;
    /**
     * Percent of grip kept when the course's weather figure is non-zero.
     */
    private static final int WET_GRIP = 75;
    private static final int GRAVITY = 2510;

    // Steering: STEER_FULL is full lock, which turns TURN_RATE a second from TURN_SPEED up.
    private static final int STEER_FULL = 256;
    /**
     * Milliseconds for the steering to travel from centre to full lock.
     */
    private static final int STEER_RAMP = 200;
    /**
     * 0x400000 is a quarter of the 2^24 turn, so full lock at speed turns a quarter circle a
     * second.
     */
    private static final int TURN_RATE = 0x400000;
    private static final int TURN_SPEED = 2560;
    /**
     * The yaw rate closes on its target over about 100 ms. A step of 100 ms or more reaches it at
     * once.
     */
    private static final int YAW_EASE = 100;

    // Body pitch: spring and damping a second, and the pitch speed given per unit of acceleration.
    private static final int SPRING = 120;
    private static final int DAMPING = 16;
    private static final int SQUAT = 4456;

    /**
     * Milliseconds of boost per charge, then milliseconds of recharge before the next charge can
     * fire.
     */
    private static final int NITRO_TIME = 2500;
    private static final int NITRO_RECHARGE = 2000;
    private static final int NITRO_CHARGES = 3;

    // DAMAGE_MAX is the damage of a wrecked car; it halves the top speed.
    static final int DAMAGE_MAX = 89601;
    private static final int IMPACT_MIN = 1500;
    /**
     * Cars collide when their centres come within two radii, 560 units.
     */
    private static final int CAR_RADIUS = 280;
    /**
     * The wheel probes' mean may stray this far from the intended position before the car counts
     * as blocked.
     */
    private static final int BLOCK_TOLERANCE = 4;

    private static final int DRIFT_SLIDE = 1024;
    private static final int DRIFT_SPEED = 2560;
    private static final int DRIFT_SMOOTH = 150;
    private static final int DRIFT_CHAIN = 2000;
    private static final int DRIFT_SHIFT = 10;
    private static final int MAX_MULTIPLIER = 5;

    /**
     * Steering aims this many position units ahead along the path.
     */
    private static final int LOOKAHEAD = 4000;
    private static final int PURSUIT_RANGE = 8000;
    /**
     * Milliseconds a decoy spends in one mode before it may switch, so it does not flicker at the
     * edge of PURSUIT_RANGE.
     */
    private static final int MODE_HOLD = 250;
    /**
     * Ghost traffic runs at this percent of its top speed.
     */
    private static final int TRAFFIC_SPEED = 50;
    private static final int SPEED_SMOOTH = 500;
    /**
     * The AI brakes only when this far over its target speed, and leaves smaller overshoots to
     * coasting.
     */
    private static final int BRAKE_MARGIN = 1000;
    private static final int MAX_GAP = 4;

    // In view: ahead of the camera's focus, or up to CAMERA_BACK behind it where the camera sits,
    // and within VIEW_RANGE, the farthest that traffic is placed.
    private static final int VIEW_RANGE = 52000;
    private static final int CAMERA_BACK = 3000;
    private static final int RESCUE_TIME = 3000;
    private static final int STUCK_SPEED = 256;
    // A path whose ends lie within this many average segments of each other is a loop.
    private static final int CLOSED_SEGMENTS = 4;

    // Wheel turn (2^16 motion ticks) per position unit rolled.
    private static final int WHEEL_TICKS = 128;
    /**
     * At 128 ticks a unit, a wheel turns once every 512 position units, which is 2 scene units.
     */
    private static final int IDLE_RPM = 1000;
    private static final int MAX_PARTICLES = 8;
    private static final int SMOKE_RGB = 0x808080;

    GameCanvas world;
    CarView carModel;
    // Ground probes at the four wheel points: 0 and 1 at the back, 2 and 3 at the front.
    NavMesh[] wheels;

    // Role: 0 is the player's slot, 1 to 3 the opponents, negative the decoys and ghosts.
    int carIndex;
    boolean isPlayer;
    boolean isRival;
    boolean playerControlled;
    boolean decoy;
    boolean ghost;
    boolean hidden;
    boolean eliminated;
    // Opacity, OPAQUE being solid.
    int alpha;

    // Course figures, copied in at load.
    int laps;
    int rivals;
    int speedRating;
    int weather;
    int targetScore;
    int grip;
    int power;
    int[] gearRatios;
    int[] gearSpeeds;
    int[] gearTorques;
    int[] gearShifts;
    int maxSpeed;
    int brakeRate;
    // 3: no engine, the car only rolls.
    int driveMode;
    // Drift events: drifting scores.
    boolean driftScoring;

    int posX;
    int posZ;
    int height;
    int heading;
    int pitchAngle;
    int rollAngle;
    int velX;
    int velZ;
    int vertVel;
    int dirX;
    int dirZ;
    int yawRate;
    int pitchRate;
    int rollRate;
    int speed;
    int forwardSpeed;
    int lastForwardSpeed;
    // Wheel rolling speed; the wheels lock while braking.
    int spinRate;
    boolean onGround;
    boolean drifting;
    int driftAmount;
    int impactShake;
    int damageAccum;

    // Path: points, the alternative (traffic lane) path, and the point last passed.
    short[] trackPoints;
    short[] altTrackPoints;
    boolean useAltPath;
    int pointCount;
    int pathIndex;
    // How far along the current segment, 0 to 255, and ms spent on it.
    int segmentProgress;
    int segmentTime;
    boolean spunOut;
    boolean reversed;
    int startNode;
    short[] startPose;
    int lapCount;
    int lapsCompleted;
    int finishPlace;
    int finishTime;
    // Path points behind the player; negative when ahead.
    int raceGap;
    int rankKey;
    int distToPlayer;

    // Timers in ms. outOfViewTime runs while the car is out of the camera's view.
    int sinceStart;
    int outOfViewTime;
    int boxedInTime;
    int rescueTimer;
    // Driving time; the car takes no input while it is 0.
    int driveTime;
    int modeTimer;

    // AI: 0 follows the path, 1 pursues the player, 4 halts.
    int aiMode;
    int steering;
    int smoothedSpeed;

    // Nitro: nitroPhase 0 ready, 1 boosting (nitroTimer down from nitroTime), 2 recharging (up to
    // nitroRecharge), 3 spent. nitroCharges is the charges left and wasBoosting is set while boosting.
    int nitroPhase;
    int nitroTimer;
    int nitroTime;
    int nitroRecharge;
    int nitroCharges;
    boolean wasBoosting;
    // Drag races: gear, engine speed needle and, per gear, needle start, earliest and best shift.
    int gear;
    int gaugeValue;
    int[] needleStarts;
    int[] earliestShifts;
    int[] bestShifts;

    long score;
    int driftAccum;
    int multiplier;
    // Points of the drift chain just ended, until the HUD shows them; the drift's start; the end of
    // the window in which another drift continues the chain. Race times.
    long driftAward;
    long driftStart;
    long driftDeadline;

    private Transform pose;
    private int segmentLength;
    private int[] wheelDX;
    private int[] wheelDZ;
    private int segX;
    private int segZ;
    private long segLength2;

    private int[] particleX;
    private int[] particleZ;
    private int[] particleY;
    private int[] particleSize;
    private int[] particleLife;
    private int[] particleAge;
    private int[] particleRise;
    private int nextParticle;
    private Mesh particleMesh;
    private VertexBuffer particleBuffer;
    private Transform particlePose;

    RaceCar(GameCanvas world) {
        this.world = world;
        carModel = new CarView(world, world.renderer, this);
        wheels = new NavMesh[4];
        for (int i = 0; i < 4; i++) {
            wheels[i] = new NavMesh();
        }
        wheelDX = new int[4];
        wheelDZ = new int[4];
        gearRatios = new int[GEARS];
        gearSpeeds = new int[GEARS];
        gearTorques = new int[GEARS];
        gearShifts = new int[GEARS];
        needleStarts = new int[GEARS];
        earliestShifts = new int[GEARS];
        bestShifts = new int[GEARS];
        startPose = new short[3];
        pose = new Transform();
        alpha = OPAQUE;
        multiplier = 1;
        // Out of the race until reset() or a respawn places it.
        eliminated = true;
    }

    final void setIndex(int index) {
        carIndex = index;
        isRival = index > 0;
    }

    /**
     * Sets the path to follow; length is its average segment length. The progress along it is
     * kept, so the canvas may set the same path every frame.
     */
    final void setPath(short[] points, int count, int length) {
        trackPoints = points;
        pointCount = count;
        segmentLength = length;
    }

    /**
     * Readies the car for the start at its current position: clears motion, timers, laps, score
     * and nitro, derives the figures and faces it along the nearest path point.
     */
    final void reset() {
        eliminated = false;
        velX = 0;
        velZ = 0;
        vertVel = 0;
        speed = 0;
        forwardSpeed = 0;
        lastForwardSpeed = 0;
        spinRate = 0;
        yawRate = 0;
        pitchRate = 0;
        rollRate = 0;
        pitchAngle = 0;
        rollAngle = 0;
        steering = 0;
        sinceStart = 0;
        outOfViewTime = 0;
        modeTimer = 0;
        rescueTimer = 0;
        driveTime = 0;
        impactShake = 0;
        boxedInTime = 0;
        segmentTime = 0;
        aiMode = 0;
        lapsCompleted = 0;
        finishPlace = 0;
        finishTime = 0;
        raceGap = 0;
        damageAccum = 0;
        score = 0;
        targetScore = 0;
        driftAccum = 0;
        multiplier = 1;
        driftAward = 0;
        driftStart = 0;
        driftDeadline = 0;
        drifting = false;
        driftAmount = 0;
        nitroPhase = 0;
        nitroTime = NITRO_TIME;
        nitroRecharge = NITRO_RECHARGE;
        nitroTimer = 0;
        nitroCharges = NITRO_CHARGES;
        wasBoosting = false;
        gear = 0;
        gaugeValue = 0;
        // Figures are derived before the gear tables, which read gearShifts and gearRatios.
        applyFigures();
        for (int g = 0; g < GEARS; g++) {
            bestShifts[g] = gearShifts[g];
            // The needle drops by the ratio of the gears on each shift.
            if (g > 0 && gearRatios[g - 1] != 0) {
                // For example, a best shift of 6000 in first gear with ratios 300 then 200 starts
                // second gear's needle at 4000.
                needleStarts[g] = bestShifts[g - 1] * gearRatios[g] / gearRatios[g - 1];
            } else {
                needleStarts[g] = IDLE_RPM;
            }
            // The earliest shift lies halfway from the needle's start to the best shift, so 4000
            // and 6000 give 5000.
            earliestShifts[g] = bestShifts[g] - (bestShifts[g] - needleStarts[g] >> 1);
        }
        short[] points = path();
        int count = pathCount();
        int nearest = 0;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            // Manhattan distance. Path coordinates are scaled by 16 into position units.
            int distance = Math.abs(posX - (points[i * 5] << 4)) + Math.abs(posZ - (points[i * 5 + 1] << 4));
            if (distance < best) {
                best = distance;
                nearest = i;
            }
        }
        pathIndex = nearest;
        segmentProgress = 0;
        // A car placed just before the line of a loop starts on lap -1.
        lapCount = closedPath() && nearest > count >> 1 ? -1 : 0;
        if (count > 0) {
            heading = pathHeading(nearest);
            startNode = points[nearest * 5 + 3];
            for (int k = 0; k < 3; k++) {
                startPose[k] = points[k];
            }
        }
        // Direction with 14 fraction bits, facing -sin and -cos of the heading's top 16 bits. tick
        // and collideWith shift their products by 14 to match.
        dirX = -world.lookupSine(heading >> 8);
        dirZ = -world.lookupCosine(heading >> 8);
    }

    /**
     * Sets the car down on the nav mesh, starting the search from triangle node.
     */
    final void placeAt(int node) {
        for (int i = 0; i < 4; i++) {
            // All four probes start their search from node.
            wheels[i].triangleIndex = (short) node;
        }
        // A fresh placement, so each probe begins at its target rather than where it last was.
        placeWheels(posX, posZ, true);
        height = groundHeight();
        vertVel = 0;
        onGround = true;
        // Pitch follows the slope along the car's z axis, and roll the slope along x.
        pitchAngle = -bodySlope(2);
        rollAngle = bodySlope(0);
        pitchRate = 0;
        rollRate = 0;
        rebuildTransform();
    }

    /**
     * Puts the car on the road at path point index, where the caller has placed it. A decoy or
     * ghost without figures takes its engine's.
     */
    final void snapToSegment(int index) {
        int count = pathCount();
        // Wraps any index into range: -1 with 50 points gives 49.
        pathIndex = count > 0 ? (index % count + count) % count : 0;
        segmentProgress = 0;
        segmentTime = 0;
        hidden = false;
        // Zero grip together with zero power marks a car that was given no figures.
        if (grip == 0 && power == 0 && carModel != null && carModel.variant != null) {
            CarView engine = carModel.specs.engines[carModel.variant.engineIndex];
            grip = engine.grip;
            power = engine.power;
            applyFigures();
        }
        placeAt(count > 0 ? path()[pathIndex * 5 + 3] : -1);
    }

    /**
     * Advances the timers and the progress along the path, lap, rank and drift score.
     */
    final void integrate(int dt) {
        if (eliminated || hidden) {
            return;
        }
        // The alternative path is used whenever one is set.
        useAltPath = altTrackPoints != null;
        sinceStart += dt;
        modeTimer += dt;
        segmentTime += dt;
        impactShake = Math.max(0, impactShake - dt);
        // Driving time starts when the race clock releases the cars and then runs on by itself.
        if (driveTime > 0 || world.mode == 1 && world.elapsed >= START_TIME) {
            driveTime += dt;
        }
        int toCamX = posX - world.camX;
        int toCamZ = posZ - world.camZ;
        // The car's offset is projected on the camera's facing with 14 fraction bits, so
        // CAMERA_BACK is scaled by 2^14 to compare.
        long ahead = (long) toCamX * -world.lookupSine(world.heading >> 8)
                + (long) toCamZ * -world.lookupCosine(world.heading >> 8);
        if (ahead > -CAMERA_BACK * 16384L && Math.abs(toCamX) + Math.abs(toCamZ) < VIEW_RANGE) {
            outOfViewTime = 0;
        } else {
            outOfViewTime += dt;
        }
        followPath();
        RaceCar player = world.actors[0];
        distToPlayer = Math.abs(player.posX - posX) + Math.abs(player.posZ - posZ);
        // Positive when this car is behind the player.
        raceGap = player.progress() - progress();
        // Progress times 256 plus the position within the segment, so a larger key is farther
        // along.
        rankKey = (progress() << 8) + segmentProgress;
        if (driftScoring) {
            scoreDrift(dt);
        }
        // The score never falls below targetScore.
        if (score < targetScore) {
            score = targetScore;
        }
    }

    /**
     * Drives: reads the keys or runs the AI, then applies nitro, steering, engine, brakes and
     * grip to the velocity.
     */
    final void tick(int dt, int invStep) {
        if (eliminated || hidden) {
            return;
        }
        boolean drag = world.controller.raceType == 2;
        boolean accelerate = false;
        boolean brake = false;
        boolean fire = false;
        int steer = 0;
        // With no engine, or before the start, no input is taken and the car only coasts.
        if (driveMode != 3 && driveTime > 0) {
            if (playerControlled) {
                int keys = world.heldKeyMask;
                fire = (keys & 0x200100) != 0;
                if (drag) {
                    // Drag cars keep to their lane on their own; the up key shifts.
                    steer = steerFor(pathTurn());
                    accelerate = true;
                } else {
                    accelerate = (keys & 0x40001) != 0;
                    brake = (keys & 0x1000002) != 0;
                    if ((keys & 0x100004) != 0) {
                        steer += STEER_FULL;
                    }
                    if ((keys & 0x400008) != 0) {
                        steer -= STEER_FULL;
                    }
                }
            } else {
                RaceCar player = world.actors[0];
                if (decoy && aiMode != 4) {
                    // Decoys pursue within PURSUIT_RANGE and follow the path beyond it.
                    int mode = distToPlayer < PURSUIT_RANGE ? 1 : 0;
                    if (mode != aiMode && modeTimer >= MODE_HOLD) {
                        aiMode = mode;
                        modeTimer = 0;
                    }
                }
                int turn = aiMode == 1 ? turnToward(player.posX, player.posZ) : pathTurn();
                steer = steerFor(turn);
                int desired;
                if (aiMode == 4) {
                    desired = 0;
                } else if (decoy) {
                    // A cop closes in at the player's speed plus the gap less four car radii, so
                    // it draws up by a slow player instead of ramming past or pinning it.
                    desired = Math.max(0, Math.min(maxSpeed, Math.abs(player.speed) + distToPlayer - (CAR_RADIUS << 2)));
                } else if (ghost) {
                    desired = maxSpeed * TRAFFIC_SPEED / 100;
                } else {
                    // Opponents run at the course's speed rating, faster when behind.
                    desired = maxSpeed * speedRating / 100;
                    // For example, a target of 4000 with the car 4 points behind and 4 rivals adds
                    // 4000 * 4 * 4 / 64 = 1000. The gap counts at most 4 either way, and ahead of
                    // the player the same sum slows the car.
                    desired += desired * Math.max(-MAX_GAP, Math.min(MAX_GAP, raceGap)) * rivals / 64;
                }
                // Slower the sharper the turn ahead: half speed at a quarter turn.
                desired -= (int) ((long) desired * Math.min(Math.abs(turn), 0x400000) >> 23);
                // Eases toward the target over 500 ms, and a longer step jumps straight there.
                smoothedSpeed += (desired - smoothedSpeed) * Math.min(dt, SPEED_SMOOTH) / SPEED_SMOOTH;
                accelerate = drag || speed < smoothedSpeed;
                brake = !drag && speed > smoothedSpeed + BRAKE_MARGIN;
                // Rivals fire nitro only when behind the player and the turn ahead is under a
                // sixteenth of a turn.
                fire = isRival && !drag && raceGap > 0 && Math.abs(turn) < 0x100000;
            }
        }

        // A charge fires only when nitro is ready, and it is spent at once.
        if (fire && nitroPhase == 0 && nitroCharges > 0) {
            nitroPhase = 1;
            nitroTimer = nitroTime;
            nitroCharges--;
        }
        if (nitroPhase == 1) {
            nitroTimer -= dt;
            if (nitroTimer <= 0) {
                nitroTimer = 0;
                // Recharging follows only while charges remain.
                nitroPhase = nitroCharges > 0 ? 2 : 3;
            }
        } else if (nitroPhase == 2) {
            nitroTimer += dt;
            if (nitroTimer >= nitroRecharge) {
                nitroTimer = nitroRecharge;
                nitroPhase = 0;
            }
        }
        wasBoosting = nitroPhase == 1;

        // At a dt of 16 the steering moves 20 of its 256 per step.
        int steerStep = STEER_FULL * dt / STEER_RAMP;
        if (steering < steer) {
            steering = Math.min(steer, steering + steerStep);
        } else {
            steering = Math.max(steer, steering - steerStep);
        }
        // Turning scales with speed up to TURN_SPEED and reverses when the car reverses, so a car
        // at a standstill cannot turn.
        int turnSpeed = Math.max(-TURN_SPEED, Math.min(TURN_SPEED, speed));
        int yawTarget = (int) ((long) TURN_RATE * steering * turnSpeed / (STEER_FULL * TURN_SPEED));
        yawRate += (yawTarget - yawRate) / YAW_EASE * Math.min(dt, YAW_EASE);
        // The heading wraps within 24 bits.
        heading = heading + (int) ((long) yawRate * dt / 1000) & 0xffffff;
        dirX = -world.lookupSine(heading >> 8);
        dirZ = -world.lookupCosine(heading >> 8);

        if (drag) {
            if (playerControlled) {
                gear = Math.min(world.dragGear, GEARS - 1);
            } else if (gear < GEARS - 1 && speed >= gearSpeeds[gear] * MPH_TO_SPEED * 31 / 32) {
                gear++;
            }
        }
        // Damage cuts top speed in proportion, up to half: maxSpeed 4000 at DAMAGE_MAX gives 2000.
        int top = maxSpeed - (int) ((long) maxSpeed * Math.min(damageAccum, DAMAGE_MAX) / (DAMAGE_MAX * 2L));
        int accel = power * ACCEL_PER_POWER;
        if (drag) {
            top = Math.min(top, gearSpeeds[gear] * MPH_TO_SPEED);
            // In drag races the gear's torque replaces the flat acceleration. A torque figure of
            // 256 matches it.
            accel = power * gearTorques[gear] >> TORQUE_SHIFT;
        }
        if (nitroPhase == 1) {
            // Nitro adds a fifth to top speed and half to acceleration.
            top += top / 5;
            accel += accel >> 1;
        }

        // The velocity is split into forward and sideways parts along the heading.
        int fwd = (int) ((long) velX * dirX + (long) velZ * dirZ >> 14);
        int lat = (int) ((long) velZ * dirX - (long) velX * dirZ >> 14);
        speed = fwd;
        if (onGround) {
            if (brake && speed > 0) {
                // Grip 400 gives a brakeRate of 20, so braking takes 5000 units a second off the
                // speed.
                speed = Math.max(0, speed - brakeRate * BRAKE_ACCEL * dt / 1000);
            } else if (brake) {
                // Braking from a standstill reverses the car, down to a quarter of the top speed.
                speed = Math.max(-(top >> 2), speed - accel * dt / 1000);
            } else if (accelerate && speed < top) {
                speed = Math.min(top, speed + accel * dt / 1000);
            } else {
                int coast = COAST_DECEL * dt / 1000;
                // Coasting brings the speed toward zero without passing it.
                speed = speed > coast ? speed - coast : speed < -coast ? speed + coast : 0;
            }
            long decay = (long) (weather != 0 ? grip * WET_GRIP / 100 : grip) * dt;
            // Grip 400 with a dt of 100 makes a decay of 40000, which wipes out the sideways speed
            // in one step. Below that, the sideways speed shrinks by decay / 40000 of itself.
            lat = decay >= GRIP_TIME ? 0 : (int) (lat - lat * decay / GRIP_TIME);
            // Rebuilt from the new forward speed and the remaining sideways speed.
            velX = (int) ((long) dirX * speed - (long) dirZ * lat >> 14);
            velZ = (int) ((long) dirZ * speed + (long) dirX * lat >> 14);
            // The body squats when speeding up and dives when braking.
            int longAccel = (int) ((long) (speed - fwd) * invStep * 1000 >> 16);
            pitchRate += (int) ((long) longAccel * SQUAT * dt / 1000);
        }
        // driftAmount follows the sideways speed over about 150 ms.
        driftAmount += (Math.abs(lat) - driftAmount) * Math.min(dt, DRIFT_SMOOTH) / DRIFT_SMOOTH;
        drifting = onGround && driftAmount >= DRIFT_SLIDE && speed >= DRIFT_SPEED;
        // The wheels stop turning while braking forward.
        spinRate = brake && speed > 0 ? 0 : speed;

        boolean offMesh = true;
        for (int i = 0; i < 4; i++) {
            // The car counts as off the mesh only when all four probes are off it.
            offMesh &= wheels[i].triangleIndex < 0;
        }
        if (offMesh || accelerate && Math.abs(forwardSpeed) < STUCK_SPEED) {
            rescueTimer += dt;
            if (rescueTimer > RESCUE_TIME) {
                rescue();
            }
        } else {
            rescueTimer = 0;
        }
    }

    /**
     * Resolves a collision with other over the coming step: the cars swap their closing speeds,
     * take that as damage, and are pushed apart.
     */
    final void collideWith(RaceCar other, int dt, int invStep) {
        if (eliminated || hidden || other.eliminated || other.hidden) {
            return;
        }
        // Positions are predicted at the end of the step, so cars about to touch are caught before
        // they overlap.
        int dx = other.posX + (int) ((long) other.velX * dt / 1000) - posX - (int) ((long) velX * dt / 1000);
        int dz = other.posZ + (int) ((long) other.velZ * dt / 1000) - posZ - (int) ((long) velZ * dt / 1000);
        long distance2 = (long) dx * dx + (long) dz * dz;
        int reach = CAR_RADIUS << 1;
        // Squared distances avoid a square root for the many pairs that do not touch.
        if (distance2 >= (long) reach * reach) {
            return;
        }
        int distance = (int) Math.sqrt(distance2);
        int nx = dirX;
        int nz = dirZ;
        // Cars at the same point use this car's heading as the normal.
        if (distance > 0) {
            // Unit normal from this car toward other, with 14 fraction bits.
            nx = (int) (((long) dx << 14) / distance);
            nz = (int) (((long) dz << 14) / distance);
        }
        // Positive when the cars approach along the normal. Separating cars keep their speeds.
        int closing = (int) ((long) (velX - other.velX) * nx + (long) (velZ - other.velZ) * nz >> 14);
        if (closing > 0) {
            int ex = (int) ((long) nx * closing >> 14);
            int ez = (int) ((long) nz * closing >> 14);
            velX -= ex;
            velZ -= ez;
            other.velX += ex;
            other.velZ += ez;
            // Both cars take the closing speed as damage.
            damageAccum += closing;
            other.damageAccum += closing;
            impactShake += closing >> 2;
            other.impactShake += closing >> 2;
        }
        // Each car moves half the overlap in the step.
        int push = (int) ((long) (reach - distance) * invStep * 500 >> 16);
        int px = (int) ((long) nx * push >> 14);
        int pz = (int) ((long) nz * push >> 14);
        velX -= px;
        velZ -= pz;
        other.velX += px;
        other.velZ += pz;
    }

    /**
     * Moves the car by its velocity over the nav mesh, which stops it at the road's edges, and
     * settles height, body angles, wheel turn and the pose.
     */
    final void stepPhysics(int dt, int invStep) {
        // Puffs keep ageing while the car is hidden or out of the race.
        ageParticles(dt);
        if (eliminated || hidden) {
            return;
        }
        lastForwardSpeed = forwardSpeed;
        int nextX = posX + (int) ((long) velX * dt / 1000);
        int nextZ = posZ + (int) ((long) velZ * dt / 1000);
        // The nav mesh keeps each probe on the road, so the probes end where the car can go.
        placeWheels(nextX, nextZ, false);
        int centreX = 0;
        int centreZ = 0;
        for (int i = 0; i < 4; i++) {
            // The probes hold x and -z with 8 more fraction bits. Removing each wheel's offset
            // gives four estimates of the centre, which are averaged.
            centreX += (wheels[i].screenX >> 8) - wheelDX[i];
            centreZ += (-wheels[i].originY >> 8) - wheelDZ[i];
        }
        centreX >>= 2;
        centreZ >>= 2;
        boolean blocked = Math.abs(centreX - nextX) + Math.abs(centreZ - nextZ) > BLOCK_TOLERANCE;
        if (blocked) {
            // The velocity becomes the distance actually moved per second, so a blocked car loses
            // the speed it had into the obstacle.
            velX = (int) ((long) (centreX - posX) * invStep * 1000 >> 16);
            velZ = (int) ((long) (centreZ - posZ) * invStep * 1000 >> 16);
        }
        posX = centreX;
        posZ = centreZ;

        int ground = groundHeight();
        int lastHeight = height;
        int fallVel = vertVel - GRAVITY * dt / 1000;
        // The new height uses the mean of the old and new vertical speeds.
        int flight = height + (int) ((long) (vertVel + fallVel) * dt / 2000);
        if (flight <= ground) {
            if (!onGround && vertVel < 0) {
                // A landing shakes the car by a quarter of its falling speed.
                impactShake += -vertVel >> 2;
            }
            height = ground;
            // On the ground, the vertical speed is the ground's rise over the step.
            vertVel = (int) ((long) (ground - lastHeight) * invStep * 1000 >> 16);
            onGround = true;
        } else {
            height = flight;
            vertVel = fallVel;
            onGround = false;
        }

        // In the air the body keeps its angles.
        int pitchGoal = onGround ? -bodySlope(2) : pitchAngle;
        int rollGoal = onGround ? bodySlope(0) : rollAngle;
        // A damped spring draws the body toward the ground's slope.
        pitchRate += (int) (((long) (pitchGoal - pitchAngle) * SPRING - (long) pitchRate * DAMPING) * dt / 1000);
        rollRate += (int) (((long) (rollGoal - rollAngle) * SPRING - (long) rollRate * DAMPING) * dt / 1000);
        pitchAngle += (int) ((long) pitchRate * dt / 1000);
        rollAngle += (int) ((long) rollRate * dt / 1000);

        dirX = -world.lookupSine(heading >> 8);
        dirZ = -world.lookupCosine(heading >> 8);
        forwardSpeed = (int) ((long) velX * dirX + (long) velZ * dirZ >> 14);
        int drop = lastForwardSpeed - forwardSpeed;
        // Only a blocked car losing more than IMPACT_MIN of forward speed in one step takes
        // damage.
        if (blocked && drop > IMPACT_MIN) {
            damageAccum += drop;
            impactShake += drop >> 2;
        }
        if (carModel != null) {
            carModel.motionTicks += (int) ((long) spinRate * dt * WHEEL_TICKS / 1000);
        }
        rebuildTransform();
    }

    final void render() {
        if (!hidden && !eliminated && carModel != null && carModel.session != null) {
            Mesh[] meshes = carModel.session.meshes;
            for (int i = 0; i < meshes.length; i++) {
                // alpha / 128 applies to every mesh of the car.
                meshes[i].setAlphaFactor(alpha / (float) OPAQUE);
            }
            carModel.render(pose, true, 0, 15);
        }
        if (particleLife == null) {
            return;
        }
        for (int i = 0; i < MAX_PARTICLES; i++) {
            if (particleAge[i] >= particleLife[i]) {
                continue;
            }
            if (particleMesh == null) {
                // The mesh is built when the first live puff is drawn.
                buildParticleMesh();
            }
            // Puffs fade out while they grow to twice their size, and face the camera.
            particleBuffer.setDefaultColor(255 * (particleLife[i] - particleAge[i]) / particleLife[i] << 24 | SMOKE_RGB);
            // The size grows from size to twice it by (life + age) / life, then 1/256 converts it
            // to scene units.
            float size = particleSize[i] * (particleLife[i] + particleAge[i]) / (float) particleLife[i] * 0.00390625F;
            particlePose.setIdentity();
            particlePose.postTranslate(particleX[i] * 0.00390625F, particleY[i] * 0.00390625F, particleZ[i] * 0.00390625F);
            // Turned by the camera's heading so the quad faces the camera.
            particlePose.postRotate(world.heading * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
            particlePose.postScale(size, size, size);
            world.renderer.graphics3D.render(particleMesh, particlePose);
        }
    }

    /**
     * Sets the pose the car is drawn at from its position, heading, pitch and roll.
     */
    final void rebuildTransform() {
        // Translate, then yaw, pitch and roll in that order, so pitch and roll act about the car's
        // own axes.
        pose.setIdentity();
        pose.postTranslate(posX * 0.00390625F, height * 0.00390625F, posZ * 0.00390625F);
        pose.postRotate(heading * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
        pose.postRotate(pitchAngle * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
        pose.postRotate(rollAngle * 2.1457672E-5F, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Drops the particles and their mesh. The car model is left alone, since the canvas clears
     * it first on decoys that share one.
     */
    final void releaseBuffers() {
        particleMesh = null;
        particleBuffer = null;
        particlePose = null;
        particleX = null;
        particleZ = null;
        particleY = null;
        particleSize = null;
        particleLife = null;
        particleAge = null;
        particleRise = null;
    }

    /**
     * Adds a smoke puff at x, z and height y, size units across at first, rising rise units a
     * second for life ms. The oldest puff makes way.
     */
    final void spawnParticle(int rise, int size, int life, int x, int z, int y) {
        if (particleLife == null) {
            particleX = new int[MAX_PARTICLES];
            particleZ = new int[MAX_PARTICLES];
            particleY = new int[MAX_PARTICLES];
            particleSize = new int[MAX_PARTICLES];
            particleLife = new int[MAX_PARTICLES];
            particleAge = new int[MAX_PARTICLES];
            particleRise = new int[MAX_PARTICLES];
        }
        int i = nextParticle;
        // The eight slots are used in turn, so the ninth puff replaces the first.
        nextParticle = (nextParticle + 1) % MAX_PARTICLES;
        particleRise[i] = rise;
        particleSize[i] = size;
        particleLife[i] = life;
        particleAge[i] = 0;
        particleX[i] = x;
        particleZ[i] = z;
        particleY[i] = y;
    }

    private void applyFigures() {
        maxSpeed = power * SPEED_PER_POWER;
        brakeRate = grip / GRIP_PER_BRAKE;
        // The AI's target speed starts at the top speed.
        smoothedSpeed = maxSpeed;
    }

    private short[] path() {
        return useAltPath ? altTrackPoints : trackPoints;
    }

    private int pathCount() {
        // The alternative path's count is its full length. The main path's count is pointCount.
        return useAltPath ? altTrackPoints.length / 5 : pointCount;
    }

    private int progress() {
        // Points passed since the start, which is negative while lap -1 is under way.
        return lapCount * pathCount() + pathIndex;
    }

    private int pathHeading(int point) {
        // The stored 16-bit heading moves up 8 bits into a 24-bit turn, plus a quarter turn,
        // wrapped.
        return (path()[point * 5 + 2] << 8) + 0x400000 & 0xffffff;
    }

    private boolean closedPath() {
        short[] points = path();
        int last = (pathCount() - 1) * 5;
        // Needs at least three points. The ends are compared in stored coordinates, without the
        // scale of 16.
        return last >= 10 && Math.abs(points[0] - points[last]) + Math.abs(points[1] - points[last + 1])
                <= segmentLength * CLOSED_SEGMENTS;
    }

    /**
     * How far along segment from point a to b the car is, times the segment's squared length;
     * leaves the segment in segX, segZ and segLength2.
     */
    private long alongSegment(int a, int b) {
        short[] points = path();
        segX = points[b * 5] - points[a * 5] << 4;
        segZ = points[b * 5 + 1] - points[a * 5 + 1] << 4;
        segLength2 = (long) segX * segX + (long) segZ * segZ;
        // Dot product of the car's offset from a with the segment: negative before a, and at least
        // segLength2 past b.
        return (long) (posX - (points[a * 5] << 4)) * segX + (long) (posZ - (points[a * 5 + 1] << 4)) * segZ;
    }

    /**
     * Moves pathIndex to the point last passed, counting laps at the line: between the last and
     * first points of a loop, at the last point of an open path.
     */
    private void followPath() {
        int count = pathCount();
        if (count < 2) {
            return;
        }
        boolean closed = closedPath();
        pathIndex = (pathIndex % count + count) % count;
        int moved = 0;
        long along = 0;
        // At most one pass over the points per call.
        for (int step = 0; step < count; step++) {
            boolean atEnd = !closed && pathIndex == count - 1;
            int next = pathIndex + 1 < count ? pathIndex + 1 : 0;
            along = atEnd ? alongSegment(pathIndex - 1, pathIndex) : alongSegment(pathIndex, next);
            // Forward and backward steps never mix in one call, so the index cannot swing back and
            // forth.
            if (!atEnd && moved >= 0 && along >= segLength2) {
                pathIndex = next;
                moved = 1;
                segmentTime = 0;
                // A loop completes a lap on entering point 0, and an open path on reaching its
                // last point.
                if (closed ? next == 0 : next == count - 1) {
                    lapDone();
                }
                continue;
            }
            // Stepping back needs the car behind the previous segment's end as well, so it does
            // not swing between two segments at a corner.
            boolean behind = atEnd ? along < segLength2 : along < 0;
            if (moved <= 0 && behind && (closed || pathIndex > 0)) {
                int previous = pathIndex > 0 ? pathIndex - 1 : count - 1;
                if (atEnd || alongSegment(previous, pathIndex) < segLength2) {
                    // Stepping back over the line takes the lap away again.
                    if (closed ? pathIndex == 0 : atEnd) {
                        lapCount--;
                    }
                    pathIndex = previous;
                    moved = -1;
                    segmentTime = 0;
                    continue;
                }
                along = alongSegment(pathIndex, next);
            }
            break;
        }
        if (!closed && pathIndex == count - 1) {
            // Past the last point of an open path, progress is measured from that point along the
            // last segment's direction.
            along = alongSegment(pathIndex - 1, pathIndex) - segLength2;
        } else {
            along = alongSegment(pathIndex, pathIndex + 1 < count ? pathIndex + 1 : 0);
        }
        // Clamped to 0 to 255, so halfway along a segment gives 128.
        segmentProgress = segLength2 > 0 ? (int) Math.max(0, Math.min(255, (along << 8) / segLength2)) : 0;
        // spunOut means facing against the segment. reversed means moving against it faster than
        // STUCK_SPEED.
        spunOut = (long) dirX * segX + (long) dirZ * segZ < 0;
        reversed = (long) velX * segX + (long) velZ * segZ < 0 && Math.abs(velX) + Math.abs(velZ) > STUCK_SPEED;
    }

    private void lapDone() {
        lapCount++;
        lapsCompleted++;
        // Cars with a negative index never finish, and a car finishes only once.
        if (laps > 0 && finishPlace == 0 && carIndex >= 0 && lapCount >= laps) {
            // The finishing place is one more than the race cars already in.
            int place = 1;
            for (int i = 0; i < world.actors.length; i++) {
                if (world.actors[i] != this && world.actors[i] != null && world.actors[i].finishPlace > 0) {
                    place++;
                }
            }
            finishPlace = place;
            // The time counts from the release, not from the clock's start.
            finishTime = world.elapsed - START_TIME;
        }
    }

    /**
     * Drifts chained within DRIFT_CHAIN of each other raise the multiplier; when the chain ends
     * its points times the multiplier go to the score and wait in driftAward for the HUD.
     */
    private void scoreDrift(int dt) {
        long now = world.elapsed;
        if (drifting) {
            // A drift with no chain open starts fresh. Within a chain's window it raises the
            // multiplier, up to 5.
            if (driftStart == 0) {
                if (driftDeadline == 0) {
                    driftAccum = 0;
                    multiplier = 1;
                } else if (multiplier < MAX_MULTIPLIER) {
                    multiplier++;
                }
                driftStart = now;
                driftDeadline = 0;
            }
            // Adds driftAmount * ms / 1024 each step.
            driftAccum += driftAmount * dt >> DRIFT_SHIFT;
        } else if (driftStart != 0) {
            driftStart = 0;
            // The chain stays open for DRIFT_CHAIN ms after each drift ends.
            driftDeadline = now + DRIFT_CHAIN;
        } else if (driftDeadline != 0 && now > driftDeadline) {
            // The HUD shows driftAccum * 6553 >> 16, about a tenth, as the chain's points.
            int award = (driftAccum * 6553 >> 16) * multiplier;
            // For example, a driftAccum of 5000 gives 499, which multiplier 3 makes 1497.
            score += award;
            // driftAccum holds the award until driftAward is cleared, and is then zeroed.
            driftAccum = award;
            driftAward = award;
            driftDeadline = 0;
        } else if (driftAward == 0 && driftDeadline == 0) {
            driftAccum = 0;
        }
    }

    // The heading change, signed, that would point the car at x, z.
    private int turnToward(int x, int z) {
        // << 8 >> 8 sign-extends the 24-bit difference to take the shorter way round, so 0xF00000
        // becomes -0x100000.
        return world.atan2Fixed(posX - x, posZ - z) - heading << 8 >> 8;
    }

    // The heading change to a point LOOKAHEAD ahead on the path; past the end of an open path the
    // car keeps the last segment's direction.
    private int pathTurn() {
        short[] points = path();
        int count = pathCount();
        if (count < 2) {
            return 0;
        }
        // The aim point is LOOKAHEAD divided by the segment length in position units, counted
        // beyond the next point. Segments of 50 give 4000 / 800 = 5 points.
        int target = pathIndex + 1 + LOOKAHEAD / Math.max(1, segmentLength << 4);
        if (target < count || closedPath()) {
            target %= count;
            return turnToward(points[target * 5] << 4, points[target * 5 + 1] << 4);
        }
        int last = (count - 1) * 5;
        // The last segment's direction is extrapolated from the car's position.
        return turnToward(posX + (points[last] - points[last - 5] << 4),
                posZ + (points[last + 1] - points[last - 4] << 4));
    }

    private int steerFor(int turn) {
        // Full lock at 2^21, an eighth of a turn. Smaller turns steer in proportion.
        return Math.max(-STEER_FULL, Math.min(STEER_FULL, turn >> 13));
    }

    private void rescue() {
        int count = pathCount();
        rescueTimer = 0;
        if (count == 0) {
            return;
        }
        short[] points = path();
        // Back to the last point passed, facing along the path, at rest.
        posX = points[pathIndex * 5] << 4;
        posZ = points[pathIndex * 5 + 1] << 4;
        heading = pathHeading(pathIndex);
        velX = 0;
        velZ = 0;
        vertVel = 0;
        speed = 0;
        yawRate = 0;
        snapToSegment(pathIndex);
    }

    private int wheelOffset(int wheel, int axis) {
        GameSession session = carModel != null ? carModel.session : null;
        return session != null ? session.offsets[wheel][axis] : 0;
    }

    /**
     * Places the wheel probes around x, z at the car's heading. A fresh placement starts each
     * probe at its target; a probe off the mesh stays at its target at the car's height.
     */
    private void placeWheels(int x, int z, boolean fresh) {
        int sin = world.lookupSine(heading >> 8);
        int cos = world.lookupCosine(heading >> 8);
        for (int i = 0; i < 4; i++) {
            int offX = wheelOffset(i, 0);
            int offZ = wheelOffset(i, 2);
            // Wheel offsets are turned by the heading. Sine and cosine carry 14 fraction bits.
            wheelDX[i] = offX * cos + offZ * sin >> 14;
            wheelDZ[i] = offZ * cos - offX * sin >> 14;
            int wheelX = x + wheelDX[i] << 8;
            // Probes take x and negated z, with 8 more fraction bits.
            int wheelZ = -(z + wheelDZ[i]) << 8;
            NavMesh probe = wheels[i];
            if (fresh) {
                probe.screenX = wheelX;
                probe.originY = wheelZ;
            }
            world.trackMesh.placeOnMesh(wheelX, wheelZ, probe);
            if (probe.triangleIndex < 0) {
                probe.screenX = wheelX;
                probe.originY = wheelZ;
                // A probe off the mesh stays level with the car, so it neither lifts nor drops the
                // body.
                probe.originZ = height << 8;
            }
        }
    }

    private int groundHeight() {
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            sum += wheels[i].originZ >> 8;
        }
        return sum >> 2;
    }

    // The slope of the ground under the wheels along the car's x (0) or z (2) axis, as an angle.
    private int bodySlope(int axis) {
        int meanOffset = 0;
        int meanHeight = 0;
        for (int i = 0; i < 4; i++) {
            meanOffset += wheelOffset(i, axis);
            meanHeight += wheels[i].originZ >> 8;
        }
        meanOffset >>= 2;
        meanHeight >>= 2;
        int run = 0;
        int rise = 0;
        for (int i = 0; i < 4; i++) {
            int offset = wheelOffset(i, axis) - meanOffset;
            run += offset * offset;
            // Least-squares slope of wheel height against offset, centred on the means and turned
            // into an angle by atan2Fixed.
            rise += offset * ((wheels[i].originZ >> 8) - meanHeight);
        }
        return run != 0 ? world.atan2Fixed(rise, run) : 0;
    }

    private void ageParticles(int dt) {
        if (particleLife == null) {
            return;
        }
        for (int i = 0; i < MAX_PARTICLES; i++) {
            if (particleAge[i] < particleLife[i]) {
                particleAge[i] += dt;
                // rise is in units a second.
                particleY[i] += particleRise[i] * dt / 1000;
            }
        }
    }

    // One quad, two units square, drawn blended with the colour set per puff.
    private void buildParticleMesh() {
        VertexArray corners = new VertexArray(4, 3, 1);
        // Corners sit at ±1 in x and y with z at 0. The strip of four vertices makes two
        // triangles.
        corners.set(0, 4, new byte[] { -1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0 });
        particleBuffer = new VertexBuffer();
        particleBuffer.setPositions(corners, 1.0F, null);
        Appearance appearance = new Appearance();
        appearance.setCompositingMode(world.renderer.spriteMode);
        particleMesh = new Mesh(particleBuffer, new IndexBuffer[] { new TriangleStripArray(0, new int[] { 4 }) },
                new Appearance[] { appearance });
        particlePose = new Transform();
    }
}
