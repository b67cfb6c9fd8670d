package unnamed;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.MorphingMesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public final class GameCanvas extends Canvas implements Runnable {

    private static byte[] fileIdentifier = new byte[]{
            (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};
    // Parent section type for each object type; -1 means no parent section.
    private static byte[] codeBytes = new byte[]{
            (byte) 0xFF, 0x17, 0x17, 0x17, 0x17, 0x18, 0x17, 0x17, 0x17, 0x18, 0x17, 0x1A, 0x18, 0x17, 0x18, 0x18,
            0x18, 0x19, 0x18, 0x17, 0x17, 0x17, 0x09, (byte) 0xFF, 0x19, 0x17, 0x17};

    int cursor2;

    byte[][] tileData;

    int[] assetTable;
    boolean loaded2;

    int objectCount;

    GameSession hud;

    boolean dirty;
    private boolean muted;
    boolean active2;

    // flag 0 reads a whole object, -1 only reads past the parent sections, 1 applies the parent sections to o.
    private static Object readObject(StreamReader in, Vector retVectorToSetBitsOfFromResources, Vector aMotionVectors, int flag,
                                     int type, Object o) throws IOException {
        // Each object is stored as its parent sections, base type first, then its own fields. A
        // top-level read (flag 0) first walks past the parent sections and builds the object from
        // its own fields. It then rewinds and replays the parent sections onto that object. The
        // object has to exist before the Object3D, Transformable or Node setters can run, so the
        // parent data is read twice.
        int originalPos = 0;
        Object returnData = o;
        if (flag == 0) {
            type = in.readUnsignedByte();
            // The length is skipped, so every case must consume exactly the bytes its section
            // holds. A case that reads one field too few or too many shifts every later object in
            // the stream.
            in.readInt(); // object length, not needed
            // This is the position just after the length field, where the first parent section
            // starts; the apply pass at the end rewinds here.
            originalPos = in.position;
            if (type != 255) {
                // Type 255 has no entry in codeBytes and no parent sections, so it goes straight
                // to its own reader.
                readObject(in, retVectorToSetBitsOfFromResources, aMotionVectors, -1, codeBytes[type], null);
            }
        } else {
            // This recurses to the root before reading this type's own section, so sections are
            // consumed base-first. For a Mesh (14) the chain is 24, 25, 23 and then -1. The stream
            // order is therefore Object3D, Transformable, Node, then the Mesh fields.
            if (type != -1) {
                readObject(in, retVectorToSetBitsOfFromResources, aMotionVectors, flag, codeBytes[type], o);
            } else {
                // The -1 comes from the 0xFF entries in codeBytes, which read as -1 as a signed
                // byte, and it ends the parent chain.
                return o;
            }
        }
        boolean nullFlag = (0 & 1 << type) != 0;
        int nullFlagAdjusted = nullFlag ? -1 : flag;
        switch (type) {
            case 0:
                // Header
                int compressionScheme = in.readUnsignedByte();
                int totalUncompressedLength = in.readUnsignedByte();
                boolean useReferenceTable = in.readBoolean();
                int uncompressedLength = in.readInt();
                int compressedLength = in.readInt();
                String signature = in.readString();
                // The header has no parent sections, since codeBytes[0] is -1, so its apply pass
                // returns at once.
                returnData = new ObjectFlags(compressionScheme, totalUncompressedLength, useReferenceTable, uncompressedLength, compressedLength, signature);
                break;
            case 1:
                // AnimationController
                float speed = Float.intBitsToFloat(in.readInt());
                float weight = Float.intBitsToFloat(in.readInt());
                int referenceSequenceStart = in.readInt();
                int referenceSequenceEnd = in.readInt();
                float position = Float.intBitsToFloat(in.readInt());
                int referenceTime = in.readInt();
                // Every case reads all of its fields before checking the flag, even on the skip
                // pass, so the stream position is right for the next section. Nothing is built
                // when the flag is -1.
                if (nullFlagAdjusted != -1) {
                    AnimationController controller = new AnimationController();
                    returnData = controller;
                    // The position is set after the speed so that the stored position is the one
                    // that holds at referenceTime.
                    controller.setSpeed(speed, referenceTime);
                    controller.setWeight(weight);
                    controller.setActiveInterval(referenceSequenceStart, referenceSequenceEnd);
                    controller.setPosition(position, referenceTime);
                }
                break;
            case 2:
                // AnimationTrack
                int keyFrameSequenceRef = in.readInt();
                int controllerRef = in.readInt();
                int propertyId = in.readInt();
                if (nullFlagAdjusted != -1) {
                    // Every reference is passed to swapOutElement together with the two vectors
                    // that addElementSynced fills at the end of each top-level read.
                    AnimationTrack track = new AnimationTrack((KeyframeSequence) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, keyFrameSequenceRef), propertyId);
                    returnData = track;
                    track.setController((AnimationController) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, controllerRef));
                }
                break;
            case 3:
                // Appearance
                int appearanceLayer = in.readUnsignedByte();
                int compositingModeRef = in.readInt();
                int fogRef = in.readInt();
                int polygonModeRef = in.readInt();
                int materialRef = in.readInt();
                int textureCount = in.readInt();
                // The count comes straight from the stream; a negative value makes this allocation
                // throw.
                int[] textureRefs = new int[textureCount];
                for (int l = 0; l < textureRefs.length; l++) {
                    textureRefs[l] = in.readInt();
                }
                if (nullFlagAdjusted != -1) {
                    Appearance appearance = new Appearance();
                    appearance.setLayer(appearanceLayer);
                    appearance.setCompositingMode((CompositingMode) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, compositingModeRef));
                    appearance.setFog((Fog) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, fogRef));
                    appearance.setPolygonMode((PolygonMode) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, polygonModeRef));
                    appearance.setMaterial((Material) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, materialRef));
                    returnData = appearance;
                    // Texture unit l takes the l-th texture reference.
                    for (int l = 0; l < textureCount; l++) {
                        appearance.setTexture(l, (Texture2D) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, textureRefs[l]));
                    }
                }
                break;
            case 4:
                // Background
                int backgroundColor = in.readPackedInt();
                int backgroundImageRef = in.readInt();
                int horizontalBackgroundMode = in.readUnsignedByte();
                int verticalBackgroundMode = in.readUnsignedByte();
                int cropX = in.readInt();
                int cropY = in.readInt();
                int cropWidth = in.readInt();
                int cropHeight = in.readInt();
                boolean depthClearEnable = in.readBoolean();
                boolean colorClearEnable = in.readBoolean();
                if (nullFlagAdjusted != -1) {
                    Background background = new Background();
                    background.setColor(backgroundColor);
                    background.setImage((Image2D) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, backgroundImageRef));
                    background.setImageMode(horizontalBackgroundMode, verticalBackgroundMode);
                    background.setCrop(cropX, cropY, cropWidth, cropHeight);
                    returnData = background;
                    background.setDepthClearEnable(depthClearEnable);
                    background.setColorClearEnable(colorClearEnable);
                }
                break;
            case 5:
                // Camera
                int cameraType = in.readUnsignedByte();
                float fovy = 0;
                float aspectRatio = 0;
                float near = 0;
                float far = 0;
                Transform transform = null;
                // 48 and 49 are Camera.GENERIC and Camera.PARALLEL. Generic cameras store a full
                // transform instead of four floats, and every other type is set up as a
                // perspective camera.
                if (cameraType != 48) {
                    fovy = Float.intBitsToFloat(in.readInt());
                    aspectRatio = Float.intBitsToFloat(in.readInt());
                    near = Float.intBitsToFloat(in.readInt());
                    far = Float.intBitsToFloat(in.readInt());
                } else {
                    transform = in.readTransform();
                }
                if (nullFlagAdjusted != -1) {
                    Camera camera = new Camera();
                    returnData = camera;
                    if (cameraType != 48) {
                        if (cameraType != 49) {
                            camera.setPerspective(fovy, aspectRatio, near, far);
                        } else {
                            camera.setParallel(fovy, aspectRatio, near, far);
                        }
                    } else {
                        camera.setGeneric(transform);
                    }
                }
                break;
            case 6:
                // CompositingMode
                boolean depthTestEnable = in.readBoolean();
                boolean depthWriteEnable = in.readBoolean();
                boolean colorWriteEnable = in.readBoolean();
                boolean alphaWriteEnable = in.readBoolean();
                int blending = in.readUnsignedByte();
                int alphaThreshold = in.readUnsignedByte();
                float depthOffsetFactor = Float.intBitsToFloat(in.readInt());
                float depthOffsetUnits = Float.intBitsToFloat(in.readInt());
                if (nullFlagAdjusted != -1) {
                    CompositingMode compositingMode = new CompositingMode();
                    returnData = compositingMode;
                    compositingMode.setDepthTestEnable(depthTestEnable);
                    compositingMode.setDepthWriteEnable(depthWriteEnable);
                    compositingMode.setColorWriteEnable(colorWriteEnable);
                    compositingMode.setAlphaWriteEnable(alphaWriteEnable);
                    compositingMode.setBlending(blending);
                    // The threshold is stored as a byte and mapped to 0..1; for example, 128 gives
                    // about 0.502.
                    compositingMode.setAlphaThreshold(((float) alphaThreshold) / 255);
                    compositingMode.setDepthOffset(depthOffsetFactor, depthOffsetUnits);
                }
                break;
            case 7:
                // Fog
                int fogColor = in.readColor();
                int fogMode = in.readUnsignedByte();
                float fogDensity = 0;
                float fogDistanceStart = 0;
                float fogDistanceEnd = 0;
                // Mode 80 (Fog.EXPONENTIAL) stores only a density; any other mode stores linear
                // start and end distances.
                if (fogMode != 80) {
                    fogDistanceStart = Float.intBitsToFloat(in.readInt());
                    fogDistanceEnd = Float.intBitsToFloat(in.readInt());
                } else {
                    fogDensity = Float.intBitsToFloat(in.readInt());
                }
                if (nullFlagAdjusted != -1) {
                    Fog fog = new Fog();
                    fog.setColor(fogColor);
                    fog.setMode(fogMode);
                    returnData = fog;
                    if (fogMode != 80) {
                        fog.setLinear(fogDistanceStart, fogDistanceEnd);
                    } else {
                        fog.setDensity(fogDensity);
                    }
                }
                break;
            case 8:
                // PolygonMode
                int culling = in.readUnsignedByte();
                int shading = in.readUnsignedByte();
                int winding = in.readUnsignedByte();
                boolean twoSidedLighting = in.readBoolean();
                boolean localCameraLighting = in.readBoolean();
                boolean perspectiveCorrection = in.readBoolean();
                if (nullFlagAdjusted != -1) {
                    PolygonMode polygonMode = new PolygonMode();
                    returnData = polygonMode;
                    polygonMode.setCulling(culling);
                    polygonMode.setShading(shading);
                    polygonMode.setWinding(winding);
                    polygonMode.setTwoSidedLightingEnable(twoSidedLighting);
                    polygonMode.setLocalCameraLightingEnable(localCameraLighting);
                    polygonMode.setPerspectiveCorrectionEnable(perspectiveCorrection);
                }
                break;
            case 9:
                // Group
                int childCount = in.readInt();
                int[] childRefs = new int[childCount];
                for (int l = 0; l < childRefs.length; l++) {
                    childRefs[l] = in.readInt();
                }
                if (nullFlagAdjusted != -1) {
                    Group group;
                    // On the apply pass for a World, the World built from its own fields is
                    // already in returnData. The children are added to it rather than to a new
                    // Group.
                    if (nullFlagAdjusted != 1) {
                        group = new Group();
                    } else {
                        group = (Group) returnData;
                    }
                    returnData = group;
                    for (int l = 0; l < childCount; l++) {
                        group.addChild((Node) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, childRefs[l]));
                    }
                }
                break;
            case 10:
                // Image2D
                int imageFormat = in.readUnsignedByte();
                boolean isMutableImage = in.readBoolean();
                int imageWidth = in.readInt();
                int imageHeight = in.readInt();
                byte[] imageData = null;
                byte[] paletteA = null;
                // Mutable images carry no pixel or palette data in the stream and are created
                // blank.
                if (!isMutableImage) {
                    int length3 = in.readInt();
                    paletteA = new byte[length3];
                    in.readBytes(paletteA, 0, length3);
                    int length4 = in.readInt();
                    imageData = new byte[length4];
                    in.readBytes(imageData, 0, length4);
                }
                if (nullFlagAdjusted != -1) {
                    if (!isMutableImage) {
                        // An empty palette means the pixel data is not palettised, so the
                        // constructor without a palette is used.
                        if (paletteA.length == 0) {
                            returnData = new Image2D(imageFormat, imageWidth, imageHeight, imageData);
                        } else {
                            returnData = new Image2D(imageFormat, imageWidth, imageHeight, imageData, paletteA);
                        }
                    } else {
                        returnData = new Image2D(imageFormat, imageWidth, imageHeight);
                    }
                }
                break;
            case 11:
                // TriangleStripArray
                int encoding = in.readUnsignedByte();
                int firstIndex = 0;
                int[] indices = null;
                // With the top bit set, the strip indices are listed explicitly: 128 as ints, 129
                // as unsigned bytes, and any other value as unsigned shorts.
                if ((encoding & 0x80) != 0) {
                    indices = new int[in.readInt()];
                    switch (encoding) {
                        case 129:
                            for (int l = 0; l < indices.length; l++) {
                                indices[l] = in.readUnsignedByte();
                            }
                            break;
                        case 128:
                            for (int l = 0; l < indices.length; l++) {
                                indices[l] = in.readInt();
                            }
                            break;
                        default:
                            for (int l = 0; l < indices.length; l++) {
                                indices[l] = in.readUnsignedShort();
                            }
                            break;
                    }
                } else {
                    // Without the top bit only a first index is stored, and the indices run on
                    // consecutively. Encoding 0 stores it as an int, 1 as an unsigned byte, and
                    // anything else as an unsigned short. For example, first index 5 with strip
                    // lengths {3, 4} uses 5 to 7 and then 8 to 11.
                    switch (encoding) {
                        case 0:
                            firstIndex = in.readInt();
                            break;
                        case 1:
                            firstIndex = in.readUnsignedByte();
                            break;
                        default:
                            firstIndex = in.readUnsignedShort();
                            break;
                    }
                }
                int stripLengthsUnequalArrayLength = in.readInt();
                int[] stripLengths = new int[stripLengthsUnequalArrayLength];
                for (int l = 0; l < stripLengthsUnequalArrayLength; l++) {
                    stripLengths[l] = in.readInt();
                }
                if (nullFlagAdjusted != -1) {
                    if (indices != null) {
                        returnData = new TriangleStripArray(indices, stripLengths);
                    } else {
                        returnData = new TriangleStripArray(firstIndex, stripLengths);
                    }
                }
                break;
            case 12:
                // Light
                float constantAttenuation = Float.intBitsToFloat(in.readInt());
                float linearAttenuation = Float.intBitsToFloat(in.readInt());
                float quadraticAttenuation = Float.intBitsToFloat(in.readInt());
                int lightColor = in.readColor();
                int lightMode = in.readUnsignedByte();
                float intensity = Float.intBitsToFloat(in.readInt());
                float spotAngle = Float.intBitsToFloat(in.readInt());
                float spotExponent = Float.intBitsToFloat(in.readInt());
                if (nullFlagAdjusted != -1) {
                    Light light = new Light();
                    returnData = light;
                    light.setAttenuation(constantAttenuation, linearAttenuation, quadraticAttenuation);
                    light.setColor(lightColor);
                    light.setMode(lightMode);
                    light.setIntensity(intensity);
                    light.setSpotAngle(spotAngle);
                    light.setSpotExponent(spotExponent);
                }
                break;
            case 13:
                // Material
                int ambientColor = in.readColor();
                int diffuseColor = in.readPackedInt();
                int emissiveColor = in.readColor();
                int specularColor = in.readColor();
                float shininess = Float.intBitsToFloat(in.readInt());
                boolean vertexColorTrackingEnable = in.readBoolean();
                if (nullFlagAdjusted != -1) {
                    Material material = new Material();
                    material.setColor(Material.AMBIENT, ambientColor);
                    material.setColor(Material.DIFFUSE, diffuseColor);
                    material.setColor(Material.EMISSIVE, emissiveColor);
                    material.setColor(Material.SPECULAR, specularColor);
                    material.setShininess(shininess);
                    returnData = material;
                    material.setVertexColorTrackingEnable(vertexColorTrackingEnable);
                }
                break;
            case 14:
            case 15:
            case 16:
                // Mesh, MorphingMesh, SkinnedMesh
                int vertexBufferRef = in.readInt();
                int submeshCount = in.readInt();
                int[] indexBufferRefs = new int[submeshCount];
                int[] appearanceRefs = new int[submeshCount];
                // Index buffer and appearance references are interleaved per submesh.
                for (int l = 0; l < submeshCount; l++) {
                    indexBufferRefs[l] = in.readInt();
                    appearanceRefs[l] = in.readInt();
                }
                IndexBuffer[] indexBuffers = null;
                VertexBuffer vertBuffer = null;
                Appearance[] appearances = null;
                if (type != -1) {
                    indexBuffers = new IndexBuffer[submeshCount];
                    appearances = new Appearance[submeshCount];
                    for (int l = 0; l < submeshCount; l++) {
                        indexBuffers[l] = (IndexBuffer) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, indexBufferRefs[l]);
                        appearances[l] = (Appearance) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, appearanceRefs[l]);
                    }
                    vertBuffer = (VertexBuffer) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, vertexBufferRef);
                }
                // Subclass-specific fields follow the shared mesh fields, so they are read only
                // after the base arrays are filled.
                switch (type) {
                    case 16:
                        // SkinnedMesh
                        int skeletonRef = in.readInt();
                        int indicatorCount = in.readInt();
                        int[] boneRefs = new int[indicatorCount];
                        int[] boneFirstVertices = new int[indicatorCount];
                        int[] boneVertexCounts = new int[indicatorCount];
                        int[] boneWeights = new int[indicatorCount];
                        // The stream stores bone, first vertex, vertex count, weight for each
                        // entry. addTransform takes the weight second, so the arguments are
                        // reordered below.
                        for (int l = 0; l < indicatorCount; l++) {
                            boneRefs[l] = in.readInt();
                            boneFirstVertices[l] = in.readInt();
                            boneVertexCounts[l] = in.readInt();
                            boneWeights[l] = in.readInt();
                        }
                        if (nullFlagAdjusted != -1) {
                            SkinnedMesh skinnedMesh = new SkinnedMesh(vertBuffer, indexBuffers, appearances, (Group) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, skeletonRef));
                            returnData = skinnedMesh;
                            for (int l = 0; l < indicatorCount; l++) {
                                skinnedMesh.addTransform((Node) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, boneRefs[l]), boneWeights[l], boneFirstVertices[l], boneVertexCounts[l]);
                            }
                        }
                        break;
                    case 15:
                        // MorphingMesh
                        int targetCount = in.readInt();
                        int[] tagetVertexBufferRefs = new int[targetCount];
                        float[] weightsVaries = new float[targetCount];
                        // Each morph target stores its vertex buffer reference followed by its
                        // initial weight.
                        for (int l = 0; l < targetCount; l++) {
                            tagetVertexBufferRefs[l] = in.readInt();
                            weightsVaries[l] = Float.intBitsToFloat(in.readInt());
                        }
                        if (nullFlagAdjusted != -1) {
                            VertexBuffer[] targetBuffers = new VertexBuffer[targetCount];
                            for (int l = 0; l < targetCount; l++) {
                                targetBuffers[l] = (VertexBuffer) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, tagetVertexBufferRefs[l]);
                            }
                            MorphingMesh morphingMesh = new MorphingMesh(vertBuffer, targetBuffers, indexBuffers, appearances);
                            returnData = morphingMesh;
                            morphingMesh.setWeights(weightsVaries);
                        }
                        break;
                    case 14:
                    default:
                        // Mesh
                        if (nullFlagAdjusted != -1) {
                            returnData = new Mesh(vertBuffer, indexBuffers, appearances);
                        }
                        break;
                }
                break;
            case 17:
                // Texture2D
                int textureImageRef = in.readInt();
                int blendColor = in.readColor();
                int blendingA = in.readUnsignedByte();
                int wrapS = in.readUnsignedByte();
                int wrapT = in.readUnsignedByte();
                int levelFilter = in.readUnsignedByte();
                int imageFilter = in.readUnsignedByte();
                if (nullFlagAdjusted != -1) {
                    Image2D textureImage = (Image2D) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, textureImageRef);
                    Texture2D texture2D = new Texture2D(textureImage);
                    returnData = texture2D;
                    texture2D.setBlendColor(blendColor);
                    texture2D.setBlending(blendingA);
                    texture2D.setWrapping(wrapS, wrapT);
                    texture2D.setFiltering(levelFilter, imageFilter);
                }
                break;
            case 18:
                // Sprite3D
                int spriteImageRef = in.readInt();
                int spriteAppearanceRef = in.readInt();
                boolean isScaled = in.readBoolean();
                int spriteCropX = in.readInt();
                int spriteCropY = in.readInt();
                int spriteCropWidth = in.readInt();
                int spriteCropHeight = in.readInt();
                if (nullFlagAdjusted != -1) {
                    Image2D spriteImage = (Image2D) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, spriteImageRef);
                    Appearance spriteAppearance = (Appearance) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, spriteAppearanceRef);
                    Sprite3D sprite3D = new Sprite3D(isScaled, spriteImage, spriteAppearance);
                    returnData = sprite3D;
                    sprite3D.setCrop(spriteCropX, spriteCropY, spriteCropWidth, spriteCropHeight);
                }
                break;
            case 19:
                // KeyframeSequence
                int interpolation = in.readUnsignedByte();
                int repeatMode = in.readUnsignedByte();
                int keyframeEncoding = in.readUnsignedByte();
                int duration = in.readInt();
                int validRangeFirst = in.readInt();
                int validRangeLast = in.readInt();
                int componentCount = in.readInt();
                int keyframeCount = in.readInt();
                int[] keyframeTimes = new int[keyframeCount];
                float[][] keyframeValues = new float[keyframeCount][componentCount];
                // Encoding 0 stores raw floats. Encodings 1 and 2 store the per-component bias and
                // scale first, then each keyframe's time and quantised values. An unknown encoding
                // reads no keyframe data and leaves all times and values at zero.
                switch (keyframeEncoding) {
                    case 0:
                        for (int l = 0; l < keyframeCount; l++) {
                            keyframeTimes[l] = in.readInt();
                            for (int m2 = 0; m2 < componentCount; m2++) {
                                keyframeValues[l][m2] = Float.intBitsToFloat(in.readInt());
                            }
                        }
                        break;
                    case 1:
                        float[] bias = new float[componentCount];
                        for (int l = 0; l < componentCount; l++) {
                            bias[l] = Float.intBitsToFloat(in.readInt());
                        }
                        float[] scale = new float[componentCount];
                        for (int l = 0; l < componentCount; l++) {
                            scale[l] = Float.intBitsToFloat(in.readInt());
                        }
                        for (int l = 0; l < keyframeCount; l++) {
                            keyframeTimes[l] = in.readInt();
                            for (int m2 = 0; m2 < componentCount; m2++) {
                                // Value = byte / 255 * scale + bias. With scale 2 and bias -1,
                                // byte 0 gives -1 and byte 255 gives 1.
                                keyframeValues[l][m2] = (((float) in.readUnsignedByte()) / 255.0f) * scale[m2] + bias[m2];
                            }
                        }
                        break;
                    case 2:
                        float[] bias2 = new float[componentCount];
                        for (int l = 0; l < componentCount; l++) {
                            bias2[l] = Float.intBitsToFloat(in.readInt());
                        }
                        float[] scale2 = new float[componentCount];
                        for (int l = 0; l < componentCount; l++) {
                            scale2[l] = Float.intBitsToFloat(in.readInt());
                        }
                        for (int l = 0; l < keyframeCount; l++) {
                            keyframeTimes[l] = in.readInt();
                            for (int m2 = 0; m2 < componentCount; m2++) {
                                // This is the same mapping over 16 bits: 65535 gives scale + bias,
                                // and 0 gives bias.
                                keyframeValues[l][m2] = (((float) in.readUnsignedShort()) / 65535.0f) * scale2[m2] + bias2[m2];
                            }
                        }
                        break;
                }
                if (nullFlagAdjusted != -1) {
                    KeyframeSequence keyframeSequence = new KeyframeSequence(keyframeCount, componentCount, interpolation);
                    returnData = keyframeSequence;
                    keyframeSequence.setRepeatMode(repeatMode);
                    keyframeSequence.setDuration(duration);
                    keyframeSequence.setValidRange(validRangeFirst, validRangeLast);
                    for (int l = 0; l < keyframeCount; l++) {
                        keyframeSequence.setKeyframe(l, keyframeTimes[l], keyframeValues[l]);
                    }
                }
                break;
            case 20:
                // VertexArray
                int componentTypeA = in.readUnsignedByte();
                int componentCountPerVertex = in.readUnsignedByte();
                int encoding2 = in.readUnsignedByte();
                // The vertex count is an unsigned short, so at most 65535 vertices. The array
                // holds componentCountPerVertex values per vertex.
                int vertexCount = in.readUnsignedShort();
                byte[] array = null;
                short[] array2 = null;
                // Component type 1 means byte components; any other value is read as 16-bit
                // shorts.
                if (componentTypeA != 1) {
                    array2 = new short[componentCountPerVertex * vertexCount];
                } else {
                    array = new byte[componentCountPerVertex * vertexCount];
                }
                if (componentTypeA != 1) {
                    for (int l = 0; l < array2.length; l++) {
                        array2[l] = (short) in.readUnsignedShort();
                    }
                } else {
                    in.readBytes(array, 0, array.length);
                }
                if (nullFlagAdjusted != -1) {
                    VertexArray vertexArray = new VertexArray(vertexCount, componentCountPerVertex, componentTypeA);
                    returnData = vertexArray;
                    if (componentTypeA == 1) {
                        // Delta-encoded: each vertex is stored relative to the previous one.
                        if (encoding2 == 1) {
                            // The running totals start at zero for the first vertex, and the byte
                            // cast wraps each sum modulo 256. With 2 components, stored {10, 5, 3,
                            // -2} becomes {10, 5, 13, 3}. Decoding happens in place and only when
                            // the array is being built.
                            byte[] temp = new byte[componentCountPerVertex];
                            for (int l = 0; l < array.length; l += componentCountPerVertex) {
                                for (int k = 0; k < temp.length; k++) {
                                    temp[k] = (byte) (temp[k] + array[l + k]);
                                    array[l + k] = temp[k];
                                }
                            }
                        }
                        vertexArray.set(0, vertexCount, array);
                    } else {
                        if (encoding2 == 1) {
                            // This is the same running-sum decode for 16-bit components, wrapping
                            // modulo 65536.
                            short[] temp = new short[componentCountPerVertex];
                            for (int l = 0; l < array2.length; l += componentCountPerVertex) {
                                for (int k = 0; k < temp.length; k++) {
                                    temp[k] = (short) (temp[k] + array2[l + k]);
                                    array2[l + k] = temp[k];
                                }
                            }
                        }
                        vertexArray.set(0, vertexCount, array2);
                    }
                }
                break;
            case 21:
                // VertexBuffer
                int defaultColor = in.readPackedInt();
                int positionsArrayRef = in.readInt();
                // The position bias is x, y, z followed by one uniform scale. Each texture
                // coordinate array below stores the same layout.
                float[] positionBias = new float[3];
                positionBias[0] = Float.intBitsToFloat(in.readInt());
                positionBias[1] = Float.intBitsToFloat(in.readInt());
                positionBias[2] = Float.intBitsToFloat(in.readInt());
                float positionScale = Float.intBitsToFloat(in.readInt());
                int normalsArrayRef = in.readInt();
                int colorsArrayRef = in.readInt();
                int texCoordArrayCount = in.readInt();
                int[] texCoordArrayRefs = new int[texCoordArrayCount];
                float[][] texCoordArrayBias = new float[texCoordArrayCount][3];
                float[] texCoordArrayScale = new float[texCoordArrayCount];
                for (int l = 0; l < texCoordArrayCount; l++) {
                    texCoordArrayRefs[l] = in.readInt();
                    texCoordArrayBias[l][0] = Float.intBitsToFloat(in.readInt());
                    texCoordArrayBias[l][1] = Float.intBitsToFloat(in.readInt());
                    texCoordArrayBias[l][2] = Float.intBitsToFloat(in.readInt());
                    texCoordArrayScale[l] = Float.intBitsToFloat(in.readInt());
                }
                if (nullFlagAdjusted != -1) {
                    VertexBuffer vertexBuffer = new VertexBuffer();
                    vertexBuffer.setDefaultColor(defaultColor);
                    vertexBuffer.setPositions((VertexArray) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, positionsArrayRef), positionScale, positionBias);
                    vertexBuffer.setNormals((VertexArray) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, normalsArrayRef));
                    vertexBuffer.setColors((VertexArray) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, colorsArrayRef));
                    returnData = vertexBuffer;
                    for (int l = 0; l < texCoordArrayCount; l++) {
                        // Texture coordinate set l goes to texture unit l.
                        vertexBuffer.setTexCoords(l, (VertexArray) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, texCoordArrayRefs[l]), texCoordArrayScale[l], texCoordArrayBias[l]);
                    }
                }
                break;
            case 22:
                // World
                int activeCameraRef = in.readInt();
                int backgroundRef = in.readInt();
                if (nullFlagAdjusted != -1) {
                    World world = new World();
                    returnData = world;
                    world.setActiveCamera((Camera) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, activeCameraRef));
                    world.setBackground((Background) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, backgroundRef));
                }
                break;
            case 23:
                // Object3D
                int userID = in.readInt();
                int numAnimationTracks = in.readInt();
                int[] animationtrackReferences = new int[numAnimationTracks];
                for (int l = 0; l < animationtrackReferences.length; l++) {
                    animationtrackReferences[l] = in.readInt();
                }
                int[] userIDs = null;
                int numUserParameters = in.readInt();
                byte[][] userParameters = null;
                if (numUserParameters > 0) {
                    userIDs = new int[numUserParameters];
                    userParameters = new byte[numUserParameters][];
                    for (int l = 0; l < numUserParameters; l++) {
                        userIDs[l] = in.readInt();
                        int length6 = in.readInt();
                        userParameters[l] = new byte[length6];
                        in.readBytes(userParameters[l], 0, length6);
                    }
                }
                if (nullFlagAdjusted != -1) {
                    // This is only reached on the apply pass, where returnData is the object built
                    // from the derived type's own fields.
                    Object3D object3D = (Object3D) returnData;
                    object3D.setUserID(userID);
                    for (int l = 0; l < numAnimationTracks; l++) {
                        object3D.addAnimationTrack((AnimationTrack) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, animationtrackReferences[l]));
                    }
                    if (numUserParameters > 0) {
                        // Parameters are keyed by their ID, so a repeated ID keeps the last value
                        // read.
                        Hashtable hashtable = new Hashtable();
                        for (int l = 0; l < numUserParameters; l++) {
                            hashtable.put(new Integer(userIDs[l]), userParameters[l]);
                        }
                        object3D.setUserObject(hashtable);
                    } else {
                        // No parameters clears any user object rather than leaving an empty table.
                        object3D.setUserObject(null);
                    }
                }
                break;
            case 24:
                // Node
                boolean renderingEnable = in.readBoolean();
                boolean pickingEnable = in.readBoolean();
                int alphaFactor = in.readUnsignedByte();
                int scope = in.readInt();
                int zReference = 0, yReference = 0, zTarget = 0, yTarget = 0;
                boolean alignment = in.readBoolean();
                if (alignment) {
                    // The stream order is both targets, then both references; setAlignment takes
                    // each reference next to its own target.
                    zTarget = in.readUnsignedByte();
                    yTarget = in.readUnsignedByte();
                    zReference = in.readInt();
                    yReference = in.readInt();
                }
                if (nullFlagAdjusted != -1) {
                    Node node = (Node) returnData;
                    node.setRenderingEnable(renderingEnable);
                    node.setPickingEnable(pickingEnable);
                    // This uses the same byte-to-0..1 mapping as the alpha threshold; 255 is fully
                    // opaque.
                    node.setAlphaFactor(((float) alphaFactor) / 255.0f);
                    node.setScope(scope);
                    if (alignment) {
                        node.setAlignment((Node) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, zReference), zTarget, (Node) swapOutElement(retVectorToSetBitsOfFromResources, aMotionVectors, yReference), yTarget);
                    }
                }
                break;
            case 25:
                // Transformable
                boolean hasComponentTransform = in.readBoolean();
                float[] translation = null;
                float[] scales = null;
                float orientationAngle = 0;
                float[] orientationAxis = null;
                if (hasComponentTransform) {
                    translation = in.readVector3();
                    scales = in.readVector3();
                    orientationAngle = Float.intBitsToFloat(in.readInt());
                    orientationAxis = in.readVector3();
                }
                boolean hasGeneralTransform = in.readBoolean();
                Transform generalTransform = null;
                if (hasGeneralTransform) {
                    generalTransform = in.readTransform();
                }
                if (nullFlagAdjusted != -1) {
                    Transformable transformable = (Transformable) returnData;
                    // A component transform and a general transform may both be present, and both
                    // are applied.
                    if (hasComponentTransform) {
                        transformable.setTranslation(translation[0], translation[1], translation[2]);
                        transformable.setScale(scales[0], scales[1], scales[2]);
                        transformable.setOrientation(orientationAngle, orientationAxis[0], orientationAxis[1], orientationAxis[2]);
                    }
                    if (hasGeneralTransform) {
                        transformable.setTransform(generalTransform);
                    }
                }
                break;
            // Type 26 has no fields of its own.
            case 26:
                break;
            case 255:
                // External Reference
                String externalReferenceFile = "/" + in.readString();
                if (externalReferenceFile.endsWith(".png")) {
                    int length6 = -1;
                    byte[] array6 = readResourceBytes(externalReferenceFile);
                    if (array6 == null) {
                        throw new IOException("External reference: " + externalReferenceFile + " could not be found");
                    }
                    int pngHeaderPosition = 0;

                    // Byte 25 is the colour type in the IHDR chunk; types 4 and 6 carry an alpha channel.
                    int colorTypeFlag = array6[pngHeaderPosition + 25] & 255;
                    boolean alphaPNG;
                    if (colorTypeFlag == 4 || colorTypeFlag == 6) {
                        alphaPNG = true;
                    } else {
                        // Walk the chunks looking for a tRNS chunk before IEND.
                        int chunkPosition = pngHeaderPosition + 8;
                        while (readIntAfterHeader(array6, chunkPosition) != 1951551059) {
                            length6 = readBigEndianInt(array6, chunkPosition);
                            if (readIntAfterHeader(array6, chunkPosition) != 1229278788) {
                                // Each chunk is a 4-byte length, a 4-byte type, the data and a
                                // 4-byte CRC. IHDR at 8 with 13 data bytes puts the next chunk at
                                // 8 + 4 + 4 + 13 + 4 = 33.
                                chunkPosition = chunkPosition + 4 + 4 + length6 + 4;
                            } else {
                                chunkPosition = -1;
                            }
                            if (chunkPosition == -1) {
                                break;
                            }
                        }
                        // Reaching the end chunk means no transparency chunk was found, so the
                        // image is treated as opaque.
                        alphaPNG = chunkPosition != -1;
                    }
                    Image image = Image.createImage(array6, 0, array6.length);
                    // 100 and 99 are Image2D.RGBA and Image2D.RGB.
                    returnData = new Image2D(alphaPNG ? 100 : 99, image);
                } else if (externalReferenceFile.endsWith(".m3g")) {
                    Object3D[] referencedScene = loadM3gScene(externalReferenceFile);
                    int bodyFilePartPosition = 0;
                    // Only the first object returned for the referenced file is used.
                    returnData = referencedScene[bodyFilePartPosition];
                } else {
                    // Any other extension is rejected before anything is loaded.
                    throw new IOException(externalReferenceFile + " must have the extension .m3g or .png");
                }
                break;
            default:
                throw new IOException("Unrecognised type " + type);
        }
        // The apply pass runs only for a top-level read. It rewinds to the parent sections and
        // applies them to the built object. It then returns to the end of the object so the next
        // read starts in the right place.
        if (flag == 0) {
            if (flag == 0 && type != 255) {
                int currentPosition = in.position;
                in.position = originalPos;
                readObject(in, retVectorToSetBitsOfFromResources, aMotionVectors, 1, codeBytes[type], returnData);
                in.position = currentPosition;
            }
            // This is registered only after the parent sections are applied, and only on top-level
            // reads, so the skip and apply passes never add entries.
            addElementSynced(returnData, retVectorToSetBitsOfFromResources, aMotionVectors);
        }
        return returnData;
    }
}
