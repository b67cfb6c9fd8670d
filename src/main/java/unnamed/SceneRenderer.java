/*
 * Renders the 3D view with M3G. initGraphics must run before any drawing: it creates the
 * Graphics3D handle, two backgrounds, the camera, the polygon and compositing modes and a 16-float
 * projection buffer. A frame runs beginFrame, which binds the game's Graphics target, clears depth
 * and sets the camera from game.camera, then drawVisibleSprites or cullSprites, then endFrame.
 * Both sprite passes go through drawMesh, which picks meshes from meshTable (filled slot by slot
 * by loadMeshSlot) and caches one Transform per sprite index. Much of the state is read and
 * written through game.renderer rather than this, so that field must refer to this same
 * initialised renderer. releaseResources and releaseAll drop the references again.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;

final class SceneRenderer {

	private GameCanvas game;
	/**
	 * One cached Transform per sprite index, created lazily by drawMesh and cleared only by
	 * releaseResources.
	 */
	private Transform[] spriteTransforms;
	private CompositingMode overlayMode;
	private CompositingMode depthWriteMode;
	private CompositingMode translucentMode;
	private CompositingMode opaqueMode;
	private CompositingMode blendMode;
	private Background clearBackground;
	private Background overlayBackground;
	private float fullAspect = 1f;
	private float hudAspect = 1f;
	private Camera camera;
	/**
	 * Scratch buffer for Transform.get in drawHorizon; it is allocated by initGraphics and nulled
	 * by releaseAll.
	 */
	private float[] projection;
	private float fov;
	/**
	 * Distance in pixels from the eye to the projection plane for half the screen width. setFov
	 * recomputes it and resetProjection zeroes it, which makes drawHorizon ignore pitch until
	 * setFov runs again.
	 */
	private float focalLength;
	public Graphics3D graphics3D;
	/**
	 * Indexed as [tileTypes value][tileIndices value] by drawMesh; each row holds the meshes of
	 * one file loaded by loadMeshSlot.
	 */
	Mesh[][] meshTable;
	PolygonMode perspectivePolygonMode;
	PolygonMode affinePolygonMode;
	CompositingMode clearMode;
	CompositingMode depthMode;
	CompositingMode alphaTestMode;
	CompositingMode spriteMode;
	float[] matrix;

	/**
	 * Tiles the sky strip across the screen, placing it vertically from the camera's tilt and
	 * horizontally from the heading. It then fills any gap between the 29-pixel top margin and the
	 * strip with skyColor. It reads game.camera into projection, so initGraphics must have run.
	 */
	final void drawHorizon() {
		int tileWidth = this.game.getSegmentWidth(this.game.controller.skyImage);
		int tileHeight = this.game.getSegmentHeight(this.game.controller.skyImage);
		this.game.camera.get(this.projection);
		int horizonY;
		// Elements 5 and 6 of the row-major camera matrix give the vertical tilt, and focalLength
		// scales it into a pixel shift from the centre of the band between the 29-pixel top and
		// 14-pixel bottom margins. Example: screenHeight 208 with no tilt gives ((208 - 43) >> 1)
		// + 29 = 111.
		if (this.projection[5] != 0.0F) {
			int offset = (int)(this.focalLength * this.projection[6] / this.projection[5]);
			horizonY = ((this.game.screenHeight - 29 - 14 >> 1) + 29) - offset;
		} else {
			horizonY = -this.game.controller.skyRowOffset;
		}

		// Moves the tile up by its height less skyRowOffset, so the horizon falls skyRowOffset
		// pixels above the tile's bottom edge.
		horizonY -= tileHeight - this.game.controller.skyRowOffset;

		int x;
		// Turns the camera heading (2^24 units per turn) into a parallax offset within one tile
		// width, a full turn scrolling the sky by ten tile widths, then steps left until x <= 0 so
		// the first tile covers the left edge.
		for (x = ((this.game.heading >> 8) * (tileWidth * 10) >> 16) % tileWidth;
			x > 0;
			x -= tileWidth
		) {
			;
		}

		// Example: tileWidth 64 and a quarter turn (heading 2^22) give ((16384 * 640) >> 16) % 64
		// = 160 % 64 = 32, which the loop steps to -32. Tiles then go at -32, 32, 96 and on until
		// screenWidth. A negative heading makes x negative already, so the stepping loop does
		// nothing.
		while (x < this.game.screenWidth) {
			this.game.drawSegmentAt(this.game.controller.skyImage, x, horizonY);
			x += tileWidth;
		}

		int bottom;
		int top;
		// Fills only when the strip starts below the top margin; otherwise the tiles already reach
		// it.
		if ((bottom = horizonY) > (top = 29)) {
			this.game.fillRectColored(0, top, this.game.screenWidth, bottom - top, this.game.controller.skyColor);
		}
	}

	/**
	 * Loads the M3G file at "/" + name and tries up to four times, rethrowing the fourth failure.
	 * It returns only the Mesh objects, in their original order; a first pass counts them so the
	 * array is sized exactly.
	 */
	static Mesh[] loadMeshes(String name) {
		boolean loaded = false;
		int attempts = 0;
		Object3D[] objects = null;
		String path = "/" + name;

		do {
			++attempts;

			try {
				objects = GameCanvas.loadM3gScene(path);
				loaded = true;
			} catch (Exception e) {
				if (attempts > 3) {
					throw e;
				}
			}
		} while (!loaded);

		int meshCount = 0;

		int i;
		for (i = 0; i < objects.length; ++i) {
			if (objects[i] instanceof Mesh) {
				++meshCount;
			}
		}

		Mesh[] meshes = new Mesh[meshCount];
		int next = 0;

		for (i = 0; i < objects.length; ++i) {
			if (objects[i] instanceof Mesh) {
				meshes[next] = (Mesh)objects[i];
				++next;
			}
		}

		return meshes;
	}

	/**
	 * Draws each sprite whose marker flag is 0 and whose stored position lies within a Manhattan
	 * distance of 40000 of the first actor. The actor's height serves as its y coordinate.
	 */
	final void cullSprites() {
		int posX = this.game.actors[0].posX;
		int posZ = this.game.actors[0].posZ;
		int posY = this.game.actors[0].height;
		int i = 0;

		while (i < this.game.markerCount) {
			// markers holds pairs per entry: the flag, then the sprite index.
			int flagIndex = i << 1;
			if (0 == this.game.markers[flagIndex]) {
				int sprite = this.game.markers[flagIndex + 1];
				// tileData holds four ints per sprite: x, y, z and a rotation angle, the same
				// layout drawMesh reads.
				int base = sprite << 2;
				if (Math.abs(posX - this.game.tileData[base]) + Math.abs(posY - this.game.tileData[base + 1]) + Math.abs(posZ - this.game.tileData[base + 2]) < 40000) {
					this.game.renderer.drawMesh(sprite);
				}
			}

			++i;
		}
	}

	/**
	 * Ends the frame begun by beginFrame; M3G needs the target released before it is bound again.
	 */
	final void endFrame() {
		this.game.renderer.graphics3D.releaseTarget();
	}

	/**
	 * Only width and height are passed on, so the viewport always starts at 0,0.
	 */
	final void setViewport(int x, int y, int width, int height) {
		this.game.renderer.graphics3D.setViewport(0, 0, width, height);
	}

	/**
	 * Always returns true; a load failure surfaces as the exception thrown by loadMeshes instead.
	 */
	final boolean loadMeshSlot(String name, int slot) {
		this.meshTable[slot] = loadMeshes(name);
		return true;
	}

	// Square root computed as value * fast inverse square root approximation
	static float fastSqrt(float value) {
		// One Newton-Raphson step refines the inverse square root estimate, and multiplying by
		// value turns 1/sqrt(x) into sqrt(x). A value of 0 gives 0.
		float estimate = Float.intBitsToFloat(1597463007 - (Float.floatToIntBits(value) >> 1));
		return estimate * (1.5F - value * 0.5F * estimate * estimate) * value;
	}

	/**
	 * Every meshTable row must be non-null here, because each row is walked before it is cleared.
	 * After this call, drawMesh rebuilds spriteTransforms on its next use.
	 */
	final void releaseResources() {
		int i;
		if (this.meshTable != null) {
			for (i = 0; i < this.meshTable.length; ++i) {
				for (int j = 0; j < this.meshTable[i].length; ++j) {
					this.meshTable[i][j] = null;
				}

				this.meshTable[i] = null;
			}

			this.meshTable = null;
		}

		if (this.spriteTransforms != null) {
			for (i = 0; i < this.spriteTransforms.length; ++i) {
				this.spriteTransforms[i] = null;
			}

			this.spriteTransforms = null;
		}

	}

	/**
	 * Walks the current sprite list and draws entries whose low 16 bits share a bit with visibleSectors (the
	 * visible sectors), stopping once detailLevel meshes are drawn.
	 */
	final void drawVisibleSprites() {
		// The count is shared through game.drawnCount, so afterwards it holds the number of meshes
		// this pass drew.
		this.game.drawnCount = 0;

		int i = 0;
		while (i < this.game.cellLinks[this.game.nearestCell].length
			&& this.game.drawnCount < this.game.detailLevel) {
			int entry = this.game.cellLinks[this.game.nearestCell][i];
			// Example: entry 0x00070005 names sprite 7, which is drawn when visibleSectors has bit
			// 0 or bit 2 set.
			int sprite = entry >> 16 & 0xFFFF;
			if ((entry & '\uffff' & this.game.visibleSectors) != 0) {
				this.game.renderer.drawMesh(sprite);
				++this.game.drawnCount;
			}

			++i;
		}

	}

	/**
	 * Returns null for any name without ".png" after its first character and for any load failure,
	 * so callers must handle null.
	 */
	static Image loadImage(String filename) {
		boolean isPng = false;

		try {
			if (filename.indexOf(".png") > 0) {
				isPng = true;
			}

			return isPng ? Image.createImage("/" + filename) : null;
		} catch (Exception e) {
			return null;
		}
	}

	final void setFov(float fov) {
		if (this.fov != fov) {
			this.fov = fov;
			// 0.008726646 is pi/360, which turns the field of view in degrees into half its angle
			// in radians. Example: fov 90 and screenWidth 176 give focalLength 88 / tan(45°) = 88.
			float halfTan = (float)Math.tan(fov * 0.008726646F);
			this.focalLength = (this.game.screenWidth >> 1) / halfTan;
		}

		// The perspective is reset on every call, even when fov is unchanged. Bit 8192 of
		// screenMode selects the aspect of the band between the margins instead of the full
		// screen.
		if ((this.game.screenMode & 8192) == 0) {
			this.game.renderer.camera.setPerspective(fov, this.fullAspect, 0.5F, 400.0F);
		} else {
			this.game.renderer.camera.setPerspective(fov, this.hudAspect, 0.5F, 400.0F);
		}

	}

	public SceneRenderer(GameCanvas game) {
		this.game = game;
	}

	final void resetProjection() {
		// Example: a 176x208 screen gives hudAspect 176/165 and fullAspect 176/208. Zeroing fov
		// makes the next setFov recompute focalLength even for a value it has seen before.
		this.hudAspect = (float)this.game.screenWidth / (this.game.screenHeight - 29 - 14);
		this.fullAspect = (float)this.game.screenWidth / this.game.screenHeight;
		this.game.renderer.camera.setPerspective(80.0F, this.fullAspect, 0.5F, 400.0F);
		this.focalLength = this.fov = 0.0F;
	}

	/**
	 * Each sprite's transform is built once and then reused, so changes to tileData after the
	 * first draw are not seen until spriteTransforms is released.
	 */
	private void drawMesh(int index) {
		short row = this.game.tileTypes[index];
		short col = this.game.tileIndices[index];
		if (this.spriteTransforms == null) {
			// Sized by tileCount on first use, so every sprite index must be below that
			// count.
			this.spriteTransforms = new Transform[this.game.tileCount];
		}

		if (this.spriteTransforms[index] == null) {
			// tileData coordinates are fixed point with 8 fraction bits, scaled here by 1/256. The
			// angle uses 2^24 units per turn (360/2^24 degrees each), the same scale as
			// game.heading.
			int base = index << 2;
			SceneRenderer renderer = this.game.renderer;
			float tx = renderer.game.tileData[base] * 0.00390625F;
			float ty = renderer.game.tileData[base + 1] * 0.00390625F;
			float tz = renderer.game.tileData[base + 2] * 0.00390625F;
			float angle = renderer.game.tileData[base + 3] * 2.1457672E-5F;
			renderer.spriteTransforms[index] = new Transform();
			renderer.spriteTransforms[index].setIdentity();
			renderer.spriteTransforms[index].postTranslate(tx, ty, tz);
			renderer.spriteTransforms[index].postRotate(angle, 0.0F, 1.0F, 0.0F);
		}

		// The Transform holds only the position and the Y rotation; the mesh comes from
		// meshTable[tileTypes[index]][tileIndices[index]].
		this.game.renderer.graphics3D.render(this.meshTable[row][col], this.spriteTransforms[index]);
	}

	/**
	 * Drops the modes, buffers, backgrounds and camera but keeps graphics3D, meshTable and
	 * spriteTransforms. drawHorizon, beginFrame and setFov need initGraphics to run again before
	 * use.
	 */
	final void releaseAll() {
		this.perspectivePolygonMode = null;
		this.affinePolygonMode = null;
		this.depthMode = null;
		this.opaqueMode = null;
		this.alphaTestMode = null;
		this.depthWriteMode = null;
		this.overlayMode = null;
		this.spriteMode = null;
		this.blendMode = null;
		this.translucentMode = null;
		this.clearMode = null;
		this.matrix = null;
		this.projection = null;
		this.clearBackground = null;
		this.game.renderer.overlayBackground = null;
		this.game.renderer.camera = null;
	}

	final void initGraphics() {
		this.game.renderer.graphics3D = Graphics3D.getInstance();
		this.clearBackground = new Background();
		// Clears only depth, so the colour already on the target, such as 2D drawing done before
		// the 3D pass, stays.
		this.clearBackground.setColor(5732756);
		this.clearBackground.setColorClearEnable(false);
		this.clearBackground.setDepthClearEnable(true);
		// The overlay background does the opposite: it clears colour and leaves depth.
		this.game.renderer.overlayBackground = new Background();
		this.game.renderer.overlayBackground.setColor(5063493);
		this.game.renderer.overlayBackground.setColorClearEnable(true);
		this.game.renderer.overlayBackground.setDepthClearEnable(false);
		this.game.renderer.camera = new Camera();
		SceneRenderer renderer = this.game.renderer;
		renderer.perspectivePolygonMode = new PolygonMode();
		renderer.affinePolygonMode = new PolygonMode();
		renderer.depthMode = new CompositingMode();
		renderer.opaqueMode = new CompositingMode();
		renderer.alphaTestMode = new CompositingMode();
		renderer.depthWriteMode = new CompositingMode();
		renderer.overlayMode = new CompositingMode();
		renderer.spriteMode = new CompositingMode();
		renderer.blendMode = new CompositingMode();
		renderer.translucentMode = new CompositingMode();
		renderer.clearMode = new CompositingMode();
		// The two polygon modes differ only in perspective correction; both cull back faces and
		// use flat shading.
		renderer.affinePolygonMode.setPerspectiveCorrectionEnable(false);
		renderer.affinePolygonMode.setCulling(PolygonMode.CULL_BACK);
		renderer.affinePolygonMode.setShading(PolygonMode.SHADE_FLAT);
		renderer.perspectivePolygonMode.setPerspectiveCorrectionEnable(true);
		renderer.perspectivePolygonMode.setCulling(PolygonMode.CULL_BACK);
		renderer.perspectivePolygonMode.setShading(PolygonMode.SHADE_FLAT);
		renderer.overlayMode.setDepthTestEnable(false);
		renderer.overlayMode.setDepthWriteEnable(false);
		renderer.overlayMode.setAlphaWriteEnable(false);
		renderer.translucentMode.setDepthTestEnable(true);
		renderer.translucentMode.setDepthWriteEnable(false);
		renderer.translucentMode.setBlending(CompositingMode.ALPHA_ADD);
		renderer.translucentMode.setAlphaWriteEnable(false);
		renderer.clearMode.setDepthTestEnable(false);
		renderer.clearMode.setDepthWriteEnable(false);
		renderer.clearMode.setBlending(CompositingMode.ALPHA_ADD);
		renderer.clearMode.setAlphaWriteEnable(false);
		renderer.spriteMode.setDepthTestEnable(true);
		renderer.spriteMode.setDepthWriteEnable(false);
		renderer.spriteMode.setBlending(CompositingMode.ALPHA);
		renderer.spriteMode.setAlphaWriteEnable(false);
		renderer.blendMode.setDepthTestEnable(false);
		renderer.blendMode.setDepthWriteEnable(true);
		renderer.blendMode.setBlending(CompositingMode.ALPHA);
		renderer.blendMode.setAlphaWriteEnable(false);
		renderer.opaqueMode.setDepthTestEnable(true);
		renderer.opaqueMode.setDepthWriteEnable(true);
		renderer.opaqueMode.setBlending(CompositingMode.ALPHA_ADD);
		renderer.opaqueMode.setAlphaWriteEnable(false);
		renderer.depthMode.setDepthTestEnable(true);
		renderer.depthMode.setDepthWriteEnable(true);
		renderer.depthMode.setAlphaWriteEnable(false);
		// A threshold of 1.0 lets only fully opaque fragments through.
		renderer.alphaTestMode.setAlphaThreshold(1.0F);
		renderer.alphaTestMode.setAlphaWriteEnable(false);
		renderer.depthWriteMode.setDepthTestEnable(false);
		renderer.depthWriteMode.setDepthWriteEnable(true);
		renderer.depthWriteMode.setAlphaWriteEnable(false);
		new Transform();
		new Transform();
		new Transform();
		renderer.matrix = new float[16];
		new Transform();
		new Transform();
		renderer.projection = new float[16];
	}

	final void beginFrame() {
		// Binds with a depth buffer and no rendering hints.
		this.game.renderer.graphics3D.bindTarget(GameCanvas.graphics, true, 0);
		this.game.renderer.graphics3D.clear(this.clearBackground);
		this.game.renderer.graphics3D.setCamera(this.game.renderer.camera, this.game.camera);
	}

	final void scrollTextures() {
		float[] scaleBias = new float[3];
		float[] bias = new float[2];

		// spriteIds maps slot i to the sprite whose scroll settings apply, while spriteBuffers is
		// indexed by i itself.
		for (int i = 0; i < this.game.texturedMeshCount; ++i) {
			short sprite = this.game.spriteIds[i];
			// The offset grows by scrollRates each frame and wraps after scrollPeriods
			// frames, so scrollPeriods must not be zero.
			int step = this.game.scrollRates[sprite] * (this.game.frameCounter % this.game.scrollPeriods[sprite]);
			int offsetU = 0;
			int offsetV = 0;
			// Mode 0 scrolls smoothly. Mode 1 snaps the offset to multiples of scrollStepSizes,
			// with scrollStepScales as a factor in units of 2^-24. Example: step 1000, scale 2^20
			// and size 4 give (1000 * 2^20 >> 24) * 4 = 62 * 4 = 248. Unknown modes or directions
			// leave both offsets at 0.
			switch(this.game.scrollModes[sprite]) {
				case 0:
					switch(this.game.scrollDirections[sprite]) {
						case 0:
							offsetU = step;
							offsetV = 0;
							break;
						case 1:
							offsetU = -step;
							offsetV = 0;
							break;
						case 2:
							offsetV = step;
							break;
						case 3:
							offsetV = -step;
					}
					break;
				case 1:
					switch(this.game.scrollDirections[sprite]) {
						case 0:
							offsetU = (step * this.game.scrollStepScales[sprite] >> 24) * this.game.scrollStepSizes[sprite];
							break;
						case 1:
							offsetU = -(step * this.game.scrollStepScales[sprite] >> 24) * this.game.scrollStepSizes[sprite];
							break;
						case 2:
							offsetV = (step * this.game.scrollStepScales[sprite] >> 24) * this.game.scrollStepSizes[sprite];
							break;
						case 3:
							offsetV = -(step * this.game.scrollStepScales[sprite] >> 24) * this.game.scrollStepSizes[sprite];
					}
			}

			// Offsets are in units of 1/65536 of a texture coordinate.
			bias[0] = offsetU * 1.5258789E-5F;
			bias[1] = offsetV * 1.5258789E-5F;
			VertexArray texCoords = this.game.spriteBuffers[i].getTexCoords(0, scaleBias);
			// Keeps the existing texture-coordinate scale, which getTexCoords writes into
			// scaleBias[0], and replaces only the bias.
			this.game.spriteBuffers[i].setTexCoords(0, texCoords, scaleBias[0], bias);
		}

	}
}
