#!/usr/bin/env python3
"""Writes every binary resource the game reads from its jar, into the folder of this script.

Run it with Python 3 (standard library only): python3 make_resources.py
It writes data.bin, N.dat, N.png, the .m3g scenes, the textures and the Intro_*/Outro_* clips.
The text files (text_*.txt) and cars.txt are plain text kept beside it and are not written here.

All images are blank placeholders and all scenes are plain boxes and quads: the aim is data the
game's own readers accept, not artwork. The comments name the code that reads each part.
"""

import math
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def le16(*values):
    return b"".join(struct.pack("<h", v) for v in values)


def le32(*values):
    return b"".join(struct.pack("<i", v) for v in values)


# ------------------------------------------------------------------------------------------------
# PNG: palette images whose pixels are all index 0.
# ------------------------------------------------------------------------------------------------

def png(width, height, palette, transparent=False):
    """A 1-bit palette PNG. With transparent set, a tRNS chunk makes index 0 clear."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = b"".join(b"\0" + bytes((width + 7) // 8) for _ in range(height))
    out = b"\x89PNG\r\n\x1a\n"
    out += chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 1, 3, 0, 0, 0))
    out += chunk(b"PLTE", b"".join(bytes(c) for c in palette))
    if transparent:
        out += chunk(b"tRNS", b"\0")
    out += chunk(b"IDAT", zlib.compress(rows, 9))
    out += chunk(b"IEND", b"")
    return out


GREY = [(128, 128, 128)]

# ------------------------------------------------------------------------------------------------
# Image segments, grouped into sheets. Each segment S takes assetTable[S..S+3] (drawSegmentAt,
# getSegmentWidth/getSegmentHeight, loadImage/unloadImage): draw offset, width and height, image
# record and x in the sheet, y in the sheet. A sheet is one PNG in one image slot, loaded while any
# of its segments is loaded. Sizes are (width, height) in pixels, chosen for 176x208 and 240x320.
# ------------------------------------------------------------------------------------------------

SHEETS = [
    # 0: loaded once at start-up (run) and kept: logo, row highlight, help bar, soft keys.
    [(298, 120, 60), (294, 16, 16), (290, 16, 16), (286, 16, 16), (186, 240, 18),
     (192, 240, 14), (198, 14, 14), (202, 14, 14), (206, 14, 14), (106, 14, 14)],
    # 1: start-up screens (restoreState 0x4000): two logos, a splash, the language bar.
    [(262, 120, 60), (268, 120, 60), (274, 120, 60), (280, 240, 14)],
    # 2: menu (menu loading step 1, and 256 in restoreState 0x1000; 180 is also the race title).
    [(118, 80, 60), (162, 80, 60), (168, 80, 60), (174, 80, 60), (180, 240, 29),
     (124, 16, 16), (128, 16, 16), (132, 16, 16), (136, 16, 16), (140, 16, 16), (144, 16, 16),
     (148, 16, 16), (152, 16, 16), (156, 16, 16), (212, 48, 6), (216, 48, 6), (220, 9, 5),
     (232, 9, 5), (224, 6, 11), (228, 6, 11), (256, 128, 96)],
    # 3: race HUD (race loading step 1): position marks, progress track, countdown, gauge, drag
    # rev counter, cop chase icons.
    [(20, 7, 7), (24, 7, 7), (28, 7, 7), (112, 8, 100), (34, 24, 58), (38, 24, 16),
     (42, 24, 16), (46, 24, 16), (92, 64, 8), (96, 64, 8), (100, 64, 8), (78, 80, 10),
     (82, 4, 14), (86, 80, 40), (52, 16, 16), (56, 16, 16), (60, 16, 16), (64, 16, 16),
     (68, 16, 16), (72, 16, 16)],
    # 4: skies (RaceTrack.setCourseResources skyImage 238/244/250), tiled along the horizon; taller
    # than the row offset (skyRowOffset, up to 55) that drawHorizon places at the horizon.
    [(238, 64, 64), (244, 64, 64), (250, 64, 64)],
]
FONT_SHEET = len(SHEETS)          # sheet 5: the bitmap font, loaded through loadBlockImages


def pack(segments, max_width=256):
    """Places segments left to right in rows; returns {id: (x, y)} and the sheet size."""
    x = y = row_height = width = 0
    places = {}
    for seg, w, h in segments:
        if x + w > max_width:
            x, y, row_height = 0, y + row_height, 0
        places[seg] = (x, y)
        x += w
        row_height = max(row_height, h)
        width = max(width, x)
    return places, width, y + row_height


# ------------------------------------------------------------------------------------------------
# Bitmap font (GameSession.loadFont/drawText/measureText): a sheet of glyph cells and metrics.
# The metrics hold 6 unread bytes, then 8 bytes per glyph code c from 31 up, at 6 + (c - 31) * 8:
# x and y in the sheet (16-bit, low byte first), width, height, y shift (16-bit). Codes run to
# 181, the highest that GameCanvas.toCodePage returns for the text tables.
# ------------------------------------------------------------------------------------------------

GLYPH_W, GLYPH_H, FIRST_CODE, LAST_CODE, PER_ROW = 7, 12, 31, 181, 16


def font_metrics():
    out = bytearray(6)
    for code in range(FIRST_CODE, LAST_CODE + 1):
        k = code - FIRST_CODE
        x, y = (k % PER_ROW) * GLYPH_W, (k // PER_ROW) * GLYPH_H
        out += struct.pack("<HHBBh", x, y, GLYPH_W, GLYPH_H, 0)
    return bytes(out)


FONT_SIZE = (PER_ROW * GLYPH_W, ((LAST_CODE - FIRST_CODE) // PER_ROW + 1) * GLYPH_H)

# ------------------------------------------------------------------------------------------------
# Lookup tables read in run(): 350 gives sineTable, 256 sines of a full turn, 1.0 = 16384, used by
# sin/cos/lookupSine; 334 gives decayTable, 256 ints that lookupDecay/lookupDecayCoarse interpolate at a
# negated argument with 12 and 8 fraction bits: e^-k in 16.16, so lookupDecay(-x) is about
# e^(-x/4096). Its callers scale the camera's lag by it each frame (lookupDecay(-deltaTime << 3)).
# ------------------------------------------------------------------------------------------------

def sine_table():
    return le16(*[int(round(16384 * math.sin(2 * math.pi * i / 256))) for i in range(256)])


def exp_table():
    return le32(*[int(round(65536 * math.exp(-k))) for k in range(256)])


# ------------------------------------------------------------------------------------------------
# MIDI chunks (GameSession.playSound: Manager.createPlayer(stream, "audio/midi")).
# ------------------------------------------------------------------------------------------------

def midi(notes, program):
    """A type-0 standard MIDI file playing notes one after another, a beat each."""
    track = b"\x00\xff\x51\x03\x07\xa1\x20"            # tempo: 120 beats a minute
    track += bytes((0, 0xC0, program))                  # instrument
    for note in notes:
        track += bytes((0, 0x90, note, 100, 0x60, 0x80, note, 64))   # 96 ticks (a beat) long
    track += b"\x00\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


# ------------------------------------------------------------------------------------------------
# M3G (GameCanvas.loadM3gScene/readSection/readObject): standard JSR-184 files with uncompressed
# sections; little-endian. Objects are numbered from 1 (the header). Only objects no other object
# refers to are returned, and SceneRenderer.loadMeshes keeps the Meshes among them.
# ------------------------------------------------------------------------------------------------

class M3G:
    def __init__(self):
        self.objects = []                              # (type, body)

    def add(self, kind, body):
        self.objects.append((kind, body))
        return len(self.objects) + 1                   # index 1 is the header object

    @staticmethod
    def object3d():
        return le32(0, 0, 0)                           # userID, no animation tracks, no parameters

    def vertex_array(self, components, values):
        """16-bit components, not delta encoded."""
        body = self.object3d() + bytes((2, components, 0)) + struct.pack("<H", len(values) // components)
        return self.add(20, body + le16(*values))

    def vertex_buffer(self, positions, scale, texcoords=0, tex_scale=1.0):
        body = self.object3d() + bytes((255, 255, 255, 255))             # default colour RGBA
        body += le32(positions) + struct.pack("<4f", 0, 0, 0, scale)      # bias, scale
        body += le32(0, 0)                                                # no normals, no colours
        if texcoords:
            body += le32(1, texcoords) + struct.pack("<4f", 0, 0, 0, tex_scale)
        else:
            body += le32(0)
        return self.add(21, body)

    def triangles(self, triangles):
        """A TriangleStripArray holding each triangle as a strip of 3, with 16-bit indices."""
        indices = [i for t in triangles for i in t]
        body = self.object3d() + bytes((130,)) + le32(len(indices))
        body += b"".join(struct.pack("<H", i) for i in indices)
        body += le32(len(triangles)) + le32(*([3] * len(triangles)))
        return self.add(11, body)

    def appearance(self):
        """Layer 0, no compositing mode, fog, polygon mode, material or texture."""
        return self.add(3, self.object3d() + bytes((0,)) + le32(0, 0, 0, 0, 0))

    def mesh(self, vertex_buffer, index_buffer, appearance=0):
        body = self.object3d() + bytes((0, 0))                 # Transformable: no transforms
        body += bytes((1, 1, 255)) + le32(-1) + bytes((0,))   # Node: rendered, pickable, opaque
        body += le32(vertex_buffer, 1, index_buffer, appearance)
        return self.add(14, body)

    def file(self):
        def section(body):
            head = bytes((0,)) + le32(9 + len(body) + 4, len(body))
            return head + body + struct.pack("<I", zlib.adler32(head + body))
        objects = b"".join(bytes((k,)) + le32(len(b)) + b for k, b in self.objects)
        ident = bytes((0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, 0xBB, 0x0D, 0x0A, 0x1A, 0x0A))

        def header(size):                              # version 1.0, no external files, no author
            body = bytes((1, 0, 0)) + le32(size, size) + b"\0"
            return section(bytes((0,)) + le32(len(body)) + body)
        size = len(ident) + len(header(0)) + len(section(objects))
        return ident + header(size) + section(objects)


def box(sx, sy, sz, cx=0, cy=0, cz=0):
    """Corners and outward-facing triangles of a box of the given size, centred at (cx, cy, cz)."""
    corners = [(cx + x * sx / 2, cy + y * sy / 2, cz + z * sz / 2)
               for x in (-1, 1) for y in (-1, 1) for z in (-1, 1)]
    faces = [(0, 1, 3, 2), (4, 6, 7, 5), (0, 4, 5, 1), (2, 3, 7, 6), (0, 2, 6, 4), (1, 5, 7, 3)]
    return corners, [t for a, b, c, d in faces for t in ((a, b, c), (a, c, d))]


def quad(sx, sz):
    """A flat square on y = 0, facing up."""
    corners = [(-sx / 2, 0, -sz / 2), (-sx / 2, 0, sz / 2), (sx / 2, 0, sz / 2), (sx / 2, 0, -sz / 2)]
    return corners, [(0, 1, 2), (0, 2, 3)]


def add_shape(m, shape, unit=256, textured=False):
    """Adds the vertex data of a shape (metres, stored in 1/unit steps); returns (buffer, indices)."""
    corners, tris = shape
    positions = m.vertex_array(3, [int(round(v * unit)) for c in corners for v in c])
    texcoords = 0
    if textured:
        texcoords = m.vertex_array(2, [int(round(v * unit)) for c in corners for v in (c[0], c[2])])
    return m.vertex_buffer(positions, 1.0 / unit, texcoords, 1.0 / unit), m.triangles(tris)


def meshes(shapes, with_appearance):
    """An .m3g file holding one Mesh per shape, each with its own Appearance or with none."""
    m = M3G()
    for shape in shapes:
        vb, ib = add_shape(m, shape)
        m.mesh(vb, ib, m.appearance() if with_appearance else 0)
    return m.file()


# ------------------------------------------------------------------------------------------------
# Race tracks (race loading steps 2, 3 and 6 in run()). Track coordinates are the path units of
# the files; the game's world units are 16 times larger, the navigation mesh is in world units
# (shift 0) and the scene in world / 256. In the files the second coordinate y runs opposite to
# the world's second axis (readPath negates it; the mesh lookups negate it back).
# ------------------------------------------------------------------------------------------------

def heading(dx, dy):
    """Slot 2 of a path point: the direction of travel as a 16-bit angle less a quarter turn.
    The game's heading is (slot << 8) + 0x400000 of 2^24 a turn, and moves by (-sin, -cos)."""
    value = int(round(math.atan2(-dx, dy) / (2 * math.pi) * 65536 - 16384)) % 65536
    return value - 65536 if value >= 32768 else value


def path(points, closed):
    """count, then (x, y, heading) shorts per point; the heading points to the next point."""
    out = le16(len(points))
    for i, (x, y) in enumerate(points):
        if closed or i + 1 < len(points):
            nx, ny = points[(i + 1) % len(points)]
        else:
            px, py = points[i - 1]
            nx, ny = 2 * x - px, 2 * y - py
        out += le16(int(round(x)), int(round(y)), heading(nx - x, ny - y))
    return out


def navmesh(vertices, triangles):
    """Header (minimum x, y, z as 32-bit high/low words, shift + 8, point count), points (x, y, z),
    triangle count, then per triangle: flags, three corners, the neighbour across each edge."""
    tris = []
    for a, b, c in triangles:                          # corners counter-clockwise
        (ax, ay), (bx, by), (cx, cy) = vertices[a], vertices[b], vertices[c]
        tris.append((a, b, c) if (bx - ax) * (cy - ay) - (by - ay) * (cx - ax) > 0 else (a, c, b))
    out = le16(0, 0, 0, 0, 0, 0, 8, len(vertices))
    for x, y in vertices:
        out += le16(int(round(x * 16)), int(round(y * 16)), 0)
    out += le16(len(tris))
    for t in tris:
        near = []
        for k in range(3):
            edge = {t[k], t[(k + 1) % 3]}
            near.append(next((j for j, u in enumerate(tris) if u != t and edge <= set(u)), -1))
        out += le16(1, *t) + le16(*near)
    return out, tris


def road_mesh(vertices, triangles):
    """The scene's road: the navigation triangles on y = 0, textured every 128 path units."""
    m = M3G()
    corners = [(x, 0, -y) for x, y in vertices]
    tris = []
    for a, b, c in triangles:                         # face up: normal y > 0
        (ax, _, az), (bx, _, bz), (cx, _, cz) = corners[a], corners[b], corners[c]
        up = (bz - az) * (cx - ax) - (bx - ax) * (cz - az)
        tris.append((a, b, c) if up > 0 else (a, c, b))
    positions = m.vertex_array(3, [int(round(v)) for c in corners for v in c])
    texcoords = m.vertex_array(2, [int(round(v)) for x, y in vertices for v in (x, y)])
    vb = m.vertex_buffer(positions, 1.0 / 16, texcoords, 1.0 / 128)
    m.mesh(vb, m.triangles(tris))
    return m.file()


def scene(mesh_name, texture_name):
    """No texture animations; one mesh file; one texture (id 255: not animated), bound to part 0
    of mesh 0; one placed object, part 0 of mesh file 0 at the origin; no markers."""
    out = bytes((0, 1, len(mesh_name))) + mesh_name.encode()
    out += le16(1) + bytes((255, len(texture_name))) + texture_name.encode()
    out += le16(1) + bytes((0,)) + le16(0, 0)
    out += le16(1) + le16(0) + le32(0, 0, 0, 0)
    out += le16(0)
    return out


def grid():
    """One cell, at the cell holding the origin (8, 8), that shows object 0 in every direction."""
    return le16(1) + bytes((8, 8)) + le16(1) + le16(0, -1)


def offset(polygon, distance):
    """Moves each corner of a counter-clockwise polygon by distance to its left (inwards)."""
    out = []
    n = len(polygon)
    for i in range(n):
        (px, py), (x, y), (qx, qy) = polygon[i - 1], polygon[i], polygon[(i + 1) % n]
        normals = []
        for ax, ay, bx, by in ((px, py, x, y), (x, y, qx, qy)):
            length = math.hypot(bx - ax, by - ay)
            normals.append((-(by - ay) / length, (bx - ax) / length))
        mx, my = normals[0][0] + normals[1][0], normals[0][1] + normals[1][1]
        scale = distance / (mx * normals[0][0] + my * normals[0][1])
        out.append((x + mx * scale, y + my * scale))
    return out


def along(polygon, step):
    """Points every step along a closed polygon, from its first corner."""
    edges = list(zip(polygon, polygon[1:] + polygon[:1]))
    total = sum(math.hypot(bx - ax, by - ay) for (ax, ay), (bx, by) in edges)
    count = int(round(total / step))
    points, i, done = [], 0, 0.0
    for k in range(count):
        want = k * total / count
        while True:
            (ax, ay), (bx, by) = edges[i]
            length = math.hypot(bx - ax, by - ay)
            if want <= done + length:
                f = (want - done) / length
                points.append((ax + (bx - ax) * f, ay + (by - ay) * f))
                break
            done += length
            i += 1
    return points


ROAD = 160          # half the road's width (path units; 2560 world units)


def loop_track():
    """Race, drift and cop courses: a counter-clockwise loop round an 1800 x 1000 rectangle with
    cut corners, starting mid-way along its lower side. Main and second paths are lanes 50 units
    inside and outside the centre line."""
    a, b, c = 900, 500, 250
    centre = [(0, -b), (a - c, -b), (a, -b + c), (a, b - c), (a - c, b), (-a + c, b),
              (-a, b - c), (-a, -b + c), (-a + c, -b)]
    vertices = offset(centre, -ROAD) + offset(centre, ROAD)   # outer ring, then inner ring
    n = len(centre)
    triangles = []
    for i in range(n):
        j = (i + 1) % n
        triangles += [(i, j, n + j), (i, n + j, n + i)]
    nav, triangles = navmesh(vertices, triangles)
    paths = path(along(offset(centre, 50), 100), True) + path(along(offset(centre, -50), 100), True)
    return scene("track", "road"), grid(), nav, paths, None, road_mesh(vertices, triangles)


def drag_track():
    """Drag courses: a straight road along y; four parallel lanes, one path each, from y = -1500
    to 1500 (main, second: the player's, third, fourth); two fixed camera spots beside it."""
    vertices = [(-ROAD, -1700), (ROAD, -1700), (ROAD, 1700), (-ROAD, 1700)]
    nav, triangles = navmesh(vertices, [(0, 1, 2), (0, 2, 3)])
    lanes = [24, -24, -72, 72]
    paths = b"".join(path([(x, y) for y in range(-1500, 1501, 100)], False) for x in lanes)
    # count, then id, x, y and height (path units) per spot
    cameras = le16(2) + le16(0, -250, -800, 40) + le16(1, -250, 600, 40)
    return scene("dragstrip", "road"), grid(), nav, paths, cameras, road_mesh(vertices, triangles)


# ------------------------------------------------------------------------------------------------
# Clips (setState(7)): little-endian shorts. [0] unread, [1] length in ms, [2] node count and
# nodes, then three camera key lists (position offset, rotation, and a third whose last value is
# the zoom: field of view from 2^21 / value), the section count, the index count and indices,
# then per section (one car each) four key lists of which the first two (position, rotation) are
# used. A key list is a count and keys of four shorts: time (ms), then three values.
# ------------------------------------------------------------------------------------------------

def keys(*rows):
    return le16(len(rows)) + b"".join(le16(*r) for r in rows)


def clip(outro):
    length = 3000
    zoom = (0, 0, 0, 11000), (length, 0, 0, 11000)            # about 60 degrees on 208 pixels
    still = (0, 0, 0, 0),
    if not outro:
        # The camera swings in from high and wide to low in front of the start grid.
        camera = keys((0, 1500, -900, -2500), (length, 0, -250, -1400))
        return le16(0, length, 0) + camera + keys(*still) + keys(*zoom) + le16(0, 0)
    # Outro: the camera stays behind and above while the player's car drives on 2000 units.
    camera = keys((0, 0, -300, 1500), (length, 0, -200, 800))
    car = keys((0, 0, 0, 0), (length, 0, 0, -2000)) + keys(*still) + keys() + keys()
    return le16(0, length, 0) + camera + keys(*still) + keys(*zoom) + le16(1, 0) + car


# ------------------------------------------------------------------------------------------------
# Car data (cars.txt): the car meshes, their attachment points and the parts.
# ------------------------------------------------------------------------------------------------

def car_points():
    """GameSession.loadCarMesh: 16, then 16 points as (x, -z, y) in 1/1024 m. Points 0 to 3 are
    the wheels, 12 the spoiler and 13 where the marker of the car at stake hangs."""
    points = [(0.0, 0.0, 0.0)] * 16
    points[0:4] = [(-0.8, 0.35, -1.3), (0.8, 0.35, -1.3), (-0.8, 0.35, 1.3), (0.8, 0.35, 1.3)]
    points[12] = (0.0, 1.1, 1.9)
    points[13] = (0.0, 1.6, 0.0)
    return le16(16) + b"".join(le16(int(x * 1024), int(-z * 1024), int(y * 1024)) for x, y, z in points)


CAR_BODY = box(1.8, 1.0, 4.2, cy=0.7)


def car_file():
    """GameSession.applyAppearance: exactly four meshes without appearance: the shadow, then the
    body at detail levels 1 to 3 (one box, shared by the three)."""
    m = M3G()
    m.mesh(*add_shape(m, quad(2.0, 4.4)))
    body = add_shape(m, CAR_BODY)
    for level in range(3):
        m.mesh(*body)
    return m.file()


# ------------------------------------------------------------------------------------------------
# The asset table (/data.bin): a big-endian byte count, then big-endian ints. The game's ids are
# fixed by the code; the records they point to are placed from RECORDS on.
# ------------------------------------------------------------------------------------------------

RECORDS = 472
TABLE = [0] * 500


def half(high, low):
    return ((high & 0xFFFF) << 16) | (low & 0xFFFF)


DATA_RECORD = {n: RECORDS + n for n in range(6)}            # data record: file number, count
IMAGE_RECORD = {s: 480 + 2 * s for s in range(6)}           # image record: slot, count; file
FONT_ENTRY, FONT_LIST, FONT_SEGMENT = 492, 494, 496


def data_resource(resource, file_number, start, length):
    """assetTable[resource] = start in the file; [resource + 1] = length, data record."""
    TABLE[resource] = start
    TABLE[resource + 1] = half(length, DATA_RECORD[file_number])


def image_segment(seg, width, height, record, x, y):
    TABLE[seg] = 0
    TABLE[seg + 1] = half(width, height)
    TABLE[seg + 2] = half(record, x)
    TABLE[seg + 3] = half(y, 0)


def dat(number, parts):
    """Writes N.dat (a big-endian length, then the parts) and returns {name: (start, length)}."""
    body, places = b"", {}
    for name, blob in parts:
        places[name] = (len(body), len(blob))
        body += blob
    TABLE[DATA_RECORD[number]] = half(number, 0)
    write("%d.dat" % number, struct.pack(">I", len(body)) + body)
    return places


def main():
    # Images: one PNG per sheet, file number = slot = sheet number.
    for number, segments in enumerate(SHEETS):
        places, width, height = pack([(s, w, h) for s, w, h in segments])
        record = IMAGE_RECORD[number]
        TABLE[record], TABLE[record + 1] = half(number, 0), number
        for seg, w, h in segments:
            image_segment(seg, w, h, record, *places[seg])
        write("%d.png" % number, png(width, height, GREY))

    # Font: the three font blocks of run() share one font. Block B: [B] low = glyph height
    # (line height - 2), [B + 1] low = list; list: count and entries (readHalfword); entry: tint
    # red, green | blue, segment (loadBlockImages). Its sheet is a palette PNG, as the tint needs.
    record = IMAGE_RECORD[FONT_SHEET]
    TABLE[record], TABLE[record + 1] = half(FONT_SHEET, 0), FONT_SHEET
    image_segment(FONT_SEGMENT, FONT_SIZE[0], FONT_SIZE[1], record, 0, 0)
    TABLE[FONT_ENTRY], TABLE[FONT_ENTRY + 1] = half(255, 255), half(255, FONT_SEGMENT)
    TABLE[FONT_LIST] = half(1, FONT_ENTRY)
    for block in (470, 465, 460):
        TABLE[block], TABLE[block + 1] = half(0, GLYPH_H), half(0, FONT_LIST)
    write("%d.png" % FONT_SHEET, png(FONT_SIZE[0], FONT_SIZE[1], [(0, 0, 0), (255, 255, 255)], True))

    # 0.dat: the lookup tables read at start-up.
    p = dat(0, [("sin", sine_table()), ("exp", exp_table())])
    data_resource(350, 0, *p["sin"])
    data_resource(334, 0, *p["exp"])

    # 1.dat: glyph metrics, the same for the three fonts (331, 328, 325).
    p = dat(1, [("font", font_metrics())])
    for resource in (331, 328, 325):
        data_resource(resource, 1, *p["font"])

    # 2.dat: sounds. 306 is the menu music (looped); 303 the short sound of the volume setting.
    p = dat(2, [("306", midi([60, 64, 67, 72, 67, 64], 0)), ("303", midi([72, 79], 0))])
    data_resource(306, 2, *p["306"])
    data_resource(303, 2, *p["303"])

    # 3.dat: attachment points of the five car meshes named in cars.txt (309 ... 317).
    p = dat(3, [("points", car_points())])
    for resource in (309, 311, 313, 315, 317):
        data_resource(resource, 3, *p["points"])

    # 4.dat and 5.dat: the two tracks. Each course's resources (RaceTrack.setTrack) are taken in
    # the order the race loads them: scene, grid, navigation mesh, paths, then for drag courses
    # the camera spots.
    loop_courses = [449, 379, 371, 415, 441, 387, 433, 363]
    drag_courses = [423, 405, 395, 353]
    for number, courses, track, mesh_name in ((4, loop_courses, loop_track(), "track.m3g"),
                                              (5, drag_courses, drag_track(), "dragstrip.m3g")):
        parts = [(str(i), blob) for i, blob in enumerate(track[:5]) if blob is not None]
        p = dat(number, parts)
        for first in courses:
            for i in range(len(parts)):
                data_resource(first + 2 * i, number, *p[str(i)])
        write(mesh_name, track[5])

    write("data.bin", struct.pack(">I", 4 * len(TABLE)) + struct.pack(">%di" % len(TABLE),
          *[v - (1 << 32) if v >= 1 << 31 else v for v in TABLE]))

    # Scenes and textures.
    write("road.png", png(8, 8, GREY))
    write("reflection.png", png(8, 8, [(64, 64, 64)]))
    write("ff5_3d_menu.m3g", meshes([quad(16, 16)], True))        # the menu's floor
    m = M3G()                                                      # the reflection under the car
    m.mesh(*add_shape(m, quad(8, 8), textured=True))
    write("reflection_plane.m3g", m.file())
    for name in ("car_0.m3g", "car_1.m3g", "car_2.m3g", "car_3.m3g", "police.m3g"):
        write(name, car_file())
    write("wheels.m3g", meshes([box(0.25, 0.7, 0.7), box(0.3, 0.7, 0.7)], False))
    write("spoiler.m3g", meshes([box(1.6, 0.1, 0.3), box(1.7, 0.2, 0.4)], False))
    write("lights.m3g", meshes([box(0.6, 0.15, 0.2)], True))
    write("marker.m3g", meshes([box(0.4, 0.4, 0.4)], True))

    # Clips: intro and outro for race, drift, drag and cop courses.
    for kind in ("Race", "Drift", "Drag", "Cop"):
        write("Intro_%s.nrf" % kind, clip(False))
        write("Outro_%s.nrf" % kind, clip(True))


if __name__ == "__main__":
    main()
