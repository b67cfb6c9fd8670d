package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

/**
 * Plays three roles, chosen by constructor. (GameCanvas, SceneRenderer) reads the car and course
 * tables from /cars.txt and holds what every car shares; it is the menu's carView. (GameCanvas,
 * SceneRenderer, RaceCar) is the view of one car: a menu preview or a race car's carModel. The
 * no-argument constructor makes the table entries: a course, a car, or an engine, body or tune.
 */
final class CarView {

    // Set when the tables load: the mesh files GameSession loads for cars and parts, and the
    // asset ids of each car mesh's 16 attachment points.
    static String[] carMeshIds;
    static String[] partMeshIds;
    static int[] carOffsetIds;

    // Tables. engines, bodies and tunes hold the race, drift and drag figures.
    CarView[][] courses;
    CarView[] engines;
    CarView[] bodies;
    CarView[] tunes;
    private CarView[] entries;
    private GameSession[] partSets;
    private int[][] partPoints;
    private String markerFile;
    private String reflectionFile;
    Mesh mesh;
    Texture2D reflectionTexture;
    private boolean active;
    private byte[] text;
    private int textPos;

    // View of one car. transform is scratch space for drawing.
    GameCanvas canvas;
    SceneRenderer renderer;
    CarView specs;
    CarView variant;
    GameSession session;
    Transform transform;
    int motionTicks;
    private int detail;

    // Course entry.
    int carCount;
    int[] cars;
    int targetScore;
    int laps;
    int rivals;
    int speedRating;
    int weather;

    // Car entry: texts[108 + nameIndex] is its title; partMeshes picks one mesh of each part, or
    // -1 for none.
    int nameIndex;
    int engineIndex;
    int bodyIndex;
    int tuneIndex;
    private int carMesh;
    private int[] partMeshes;

    // Engine, body or tune entry; rating is what the menu shows as bars.
    int rating;
    int grip;
    int power;
    int topSpeed;
    int brake;
    int[] gearRatios;
    int[] gearSpeeds;
    int[] gearTorques;
    int[] gearShifts;

    CarView(GameCanvas canvas, SceneRenderer renderer) throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/cars.txt"));
        // The whole resource is read into text at once, and nextToken walks these bytes.
        text = new byte[in.available()];
        in.readFully(text);
        in.close();
        int count = nextInt();
        carMeshIds = new String[count];
        carOffsetIds = new int[count];
        for (int i = 0; i < count; i++) {
            carMeshIds[i] = nextToken();
            carOffsetIds[i] = nextInt();
        }
        count = nextInt();
        partMeshIds = new String[count];
        partSets = new GameSession[count];
        partPoints = new int[count][];
        for (int i = 0; i < count; i++) {
            partMeshIds[i] = nextToken();
            int meshCount = nextInt();
            int shared = nextInt();
            partSets[i] = new GameSession(canvas, i, meshCount, shared, 0);
            partPoints[i] = readInts(nextInt());
        }
        markerFile = nextToken();
        reflectionFile = nextToken();
        engines = readSpecs(false);
        bodies = readSpecs(false);
        tunes = readSpecs(true);
        entries = new CarView[nextInt()];
        for (int i = 0; i < entries.length; i++) {
            CarView car = new CarView();
            car.nameIndex = nextInt();
            car.carMesh = nextInt();
            car.engineIndex = nextInt();
            car.bodyIndex = nextInt();
            car.tuneIndex = nextInt();
            // count still holds the number of part kinds here, so each car lists one mesh choice
            // per part kind, in the order of partMeshIds.
            car.partMeshes = readInts(count);
            entries[i] = car;
        }
        // The file must hold exactly sixteen course entries, four cups of four courses, in cup
        // order.
        courses = new CarView[4][4];
        for (int cup = 0; cup < 4; cup++) {
            for (int course = 0; course < 4; course++) {
                CarView entry = new CarView();
                entry.targetScore = nextInt();
                entry.laps = nextInt();
                entry.rivals = nextInt();
                entry.speedRating = nextInt();
                entry.weather = nextInt();
                entry.carCount = nextInt();
                entry.cars = readInts(entry.carCount);
                courses[cup][course] = entry;
            }
        }
        // The parsed bytes are dropped, so nextToken must not be called again on this view.
        text = null;
        // Part appearances are applied only after every table has been read.
        for (int i = 0; i < count; i++) {
            partSets[i].applyPartAppearance();
        }
    }

    /**
     * The owner argument only selects this role. Until setDetail is called the body is drawn at
     * detail level 1.
     */
    CarView(GameCanvas canvas, SceneRenderer renderer, RaceCar owner) {
        this.canvas = canvas;
        this.renderer = renderer;
        // The menu's table view must already exist, since this view reads every table through
        // specs.
        specs = canvas.menuScreen.carView;
        transform = new Transform();
        detail = 1;
    }

    private CarView() {
    }

    final CarView getEntry(int car) {
        return entries[car];
    }

    /**
     * Loads the car's meshes and attachment points; -1 picks a random car. Choosing the car
     * already shown loads nothing, so a restarted race does not reload its cars.
     */
    final void setCar(int car) {
        if (car < 0) {
            // Any negative number picks at random among all car entries.
            car = Math.abs(canvas.nextRandom()) % specs.entries.length;
        }
        CarView entry = specs.getEntry(car);
        // Compared by identity: entries are the shared table objects, so the same index always
        // yields the same entry.
        if (entry != variant) {
            variant = entry;
            session = new GameSession(canvas, entry.carMesh, 0, 0, 0, 0);
            session.applyAppearance();
            session.loadCarMesh();
        }
    }

    /**
     * Picks the body mesh, 1 (least detail) to 3.
     */
    final void setDetail(int level) {
        detail = level;
    }

    /**
     * Draws the body at pose, and the car's first mesh as well when drawFirstMesh is set, then
     * the parts fixed at attachment points fromPoint to toPoint; 0 to 15 draws them all. The parts
     * at points 0 to 3 are the wheels and turn with motionTicks, 2^16 ticks a turn. pose must not
     * be this view's transform, which holds each part's position.
     */
    final void render(Transform pose, boolean drawFirstMesh, int fromPoint, int toPoint) {
        Mesh[] meshes = session.meshes;
        // The four meshes share one Appearance. perspectivePolygonMode corrects perspective and
        // affinePolygonMode does not, which is cheaper while racing.
        meshes[0].getAppearance(0).setPolygonMode(
                specs.active ? renderer.perspectivePolygonMode : renderer.affinePolygonMode);
        renderer.graphics3D.render(meshes[detail], pose);
        if (drawFirstMesh) {
            renderer.graphics3D.render(meshes[0], pose);
        }
        // The pose is copied once into the renderer's scratch matrix. Each part starts again from
        // it, so part transforms never build on one another.
        pose.get(renderer.matrix);
        for (int part = 0; part < specs.partSets.length; part++) {
            int choice = variant.partMeshes[part];
            if (choice < 0) {
                continue;
            }
            for (int i = 0; i < specs.partPoints[part].length; i++) {
                int point = specs.partPoints[part][i];
                if (point < fromPoint || point > toPoint) {
                    continue;
                }
                transform.set(renderer.matrix);
                // Offsets are 8.8 fixed point, angles 2^24 units a turn.
                transform.postTranslate(session.offsets[point][0] * 0.00390625F,
                        session.offsets[point][1] * 0.00390625F, session.offsets[point][2] * 0.00390625F);
                if (point < 4) {
                    // Ticks shift up by 8 into a 24-bit turn, and 2.1457672E-5 is 360 / 2^24
                    // degrees per unit. motionTicks 0x4000 turns a wheel 90 degrees.
                    transform.postRotate((motionTicks << 8 & 0xFFFFFF) * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
                }
                renderer.graphics3D.render(specs.partSets[part].meshes[choice], transform);
            }
        }
    }

    /**
     * Loads mesh, which the race draws over the car at stake when controller.pinkSlipRace is set.
     */
    final void loadAssets() {
        // Only the first mesh of the marker file is kept.
        mesh = SceneRenderer.loadMeshes(markerFile)[0];
    }

    /**
     * Loads the texture of the menu's reflection plane, set up like the race scene's textures.
     */
    final void loadReflection() {
        reflectionTexture = new Texture2D(new Image2D(Image2D.RGB, SceneRenderer.loadImage(reflectionFile)));
        // Nearest filtering on the base level only, repeating both ways, and replacing the
        // fragment colour.
        reflectionTexture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
        reflectionTexture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
        reflectionTexture.setBlending(Texture2D.FUNC_REPLACE);
    }

    /**
     * Set for the menus and cut-scenes and cleared for racing; render picks the cars' polygon mode
     * by it.
     */
    final void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Drops mesh and reflectionTexture; loadAssets and loadReflection load them again.
     */
    final void clear() {
        mesh = null;
        reflectionTexture = null;
    }

    // Engines and bodies hold rating, grip and power; tunes add the drag figures.
    private CarView[] readSpecs(boolean drag) {
        CarView[] table = new CarView[nextInt()];
        for (int i = 0; i < table.length; i++) {
            CarView spec = new CarView();
            spec.rating = nextInt();
            spec.grip = nextInt();
            spec.power = nextInt();
            if (drag) {
                spec.topSpeed = nextInt();
                spec.brake = nextInt();
                spec.gearRatios = readInts(5);
                spec.gearSpeeds = readInts(5);
                spec.gearTorques = readInts(5);
                spec.gearShifts = readInts(5);
            }
            table[i] = spec;
        }
        return table;
    }

    private int[] readInts(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = nextInt();
        }
        return values;
    }

    private int nextInt() {
        return Integer.parseInt(nextToken());
    }

    // The tables are words separated by blanks; '#' starts a comment running to the line's end.
    private String nextToken() {
        // Any byte up to the space, tabs and line ends included, separates words. A comment runs
        // until a '\n'.
        while (text[textPos] <= ' ' || text[textPos] == '#') {
            if (text[textPos] == '#') {
                while (text[textPos] != '\n') {
                    textPos++;
                }
            }
            textPos++;
        }
        int start = textPos;
        // The last word may end with the text itself.
        while (textPos < text.length && text[textPos] > ' ') {
            textPos++;
        }
        return new String(text, start, textPos - start);
    }
}
