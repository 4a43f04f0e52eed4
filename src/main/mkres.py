#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources (run: python3 src/main/mkres.py).

Plain placeholder data in the formats GameScreen reads (big-endian, DataInputStream):
  i   index: 9 sound types, 891 shorts (keys, groups, frame slots, sounds, blocks, menus), 646 ints (offsets)
  l   strings (writeUTF records)          p, g0..g7  palettes and frames (flat-colour placeholders)
  s   one short MIDI file per track       b0  tile types, figure, launcher, demo captions
  b4  level table                         b1  the level: map, start + objects, script
"""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'resources')

def s16(*v): return struct.pack('>%dh' % len(v), *v)
def s32(*v): return struct.pack('>%di' % len(v), *v)
def utf(t):  b = t.encode('utf-8'); return struct.pack('>H', len(b)) + b

# ---------------------------------------------------------------- strings ("l")
STR = {2: 'Yes', 3: 'No', 4: '%1?', 5: 'Select', 6: 'Back', 7: 'Change', 8: 'Exit', 9: 'Resume',
       10: 'On', 11: 'Off', 19: 'Loading', 53: 'OK', 55: 'Skip',
       58: 'Collect the items, then hit the goal.',
       89: 'Gold trophy won', 90: 'Silver trophy won', 91: 'Demo over',
       131: 'Yes', 132: 'No', 133: 'Missed!', 134: 'Time up!', 135: 'Retry?', 136: 'Give up?',
       137: 'Aim', 138: 'Look', 139: 'Menu', 140: 'Skip', 141: 'Retry', 142: 'Skip',
       143: 'Aim and launch', 144: 'Look around', 145: 'Score', 146: 'Best', 147: 'New best!',
       148: 'Cell', 149: 'Cleared', 150: 'All items!', 151: 'Time bonus', 152: 'Power bonus',
       153: 'World 1 items', 154: 'World 2 items', 155: 'World 3 items',
       156: 'New stages', 157: 'unlocked', 92: 'Demo', 93: ' replay'}
STAGES = [6, 5, 5]                                   # stages per world
for w, n in enumerate(STAGES):
    for s in range(n): STR[35 + w * 6 + s] = 'World %d Stage %d' % (w + 1, s + 1)
for r in range(8): STR[70 + r] = 'Progress rank %d' % r
# menu labels, titles and texts, in ids the code leaves free
L = dict(PLAY=12, OPTIONS=13, HELP=14, EXTRAS=15, QUIT=16, SOUND=17, VIBRA=18, SOUNDQ=20,
         VOLUME=21, CONTINUE=22, TOMENU=23, BACK=24, YES=25, NO=26, RESTART=27, GO=28, START=29,
         W1=30, W2=31, W3=32, STAGE=33, RESET=34, GOLD=54, SILVER=56, BRONZE=57, PAUSED=59,
         WORLDS=60, CELLS=62, RESETDONE=63, HELPTEXT=64, GOLDL=65, SILVERL=66, BRONZEL=67, LOCKED=69)
LTEXT = dict(PLAY='Play', OPTIONS='Options', HELP='Help', EXTRAS='Extras', QUIT='Quit',
             SOUND='Sound', VIBRA='Vibration', SOUNDQ='Enable sound', VOLUME='Volume',
             CONTINUE='Continue', TOMENU='Quit to menu', BACK='Back', YES='Yes', NO='No',
             RESTART='Restart', GO='Go', START='Start', W1='World 1', W2='World 2', W3='World 3',
             STAGE='Stage', RESET='Reset progress', GOLD='Gold trophy', SILVER='Silver trophy',
             BRONZE='Bronze trophy', PAUSED='Paused', WORLDS='Select world', CELLS='Select cell',
             RESETDONE='Progress reset', HELPTEXT='Aim: 4/6. Power: 2/8. Launch: 5. Look: left soft.',
             GOLDL='Gold: beat every target.', SILVERL='Silver: all items everywhere.',
             BRONZEL='Bronze: clear every cell.', LOCKED='Locked')
for k, i in L.items(): STR[i] = LTEXT[k]
NSTR = 273                                           # group 0 = ids 0..272; groups 1..3 empty

# ---------------------------------------------------------------- menus (index 613..890)
# command id: (type, param, state, label); type 1 open screen, 2 special, 3 handled, 4 toggle, 5 slider
H = (0, 0, 2, 0)                                     # hidden, unused id
CMD = [(1, 5, 0, L['PLAY']), (1, 1, 0, L['OPTIONS']), (1, 3, 0, L['HELP']), (1, 4, 0, L['EXTRAS']),
       (4, 0, 0, L['SOUND']), (2, 1, 0, L['QUIT']), (4, 1, 0, L['VIBRA']), (2, 1, 0, L['SOUNDQ']),
       (5, 0, 0, L['VOLUME']), (3, 0, 0, L['CONTINUE']), (3, 1, 0, L['TOMENU']), (2, 0, 0, L['BACK']),
       (2, 0, 0, L['YES']), (2, 0, 0, L['NO']), (3, 1, 0, L['RESTART']), (1, 6, 0, L['GO']),
       H, H, H, H, (3, 0, 0, L['START']),
       (3, 0, 0, L['W1']), (3, 0, 0, L['W2']), (3, 0, 0, L['W3'])] + \
      [(3, 0, 0, L['STAGE'])] * 6 + [H, H, (3, 1, 0, L['RESET']), H,
       (3, 0, 0, L['GOLD']), (3, 0, 0, L['SILVER']), (3, 0, 0, L['BRONZE'])]
assert len(CMD) == 37
# screen id: (kind, title, entries); kind 0 list, 1 text, 2 custom, 5 stage list
TXT = lambda t, s: (1, t, [s])
SCR = {0: (0, -1, [0, 1, 2, 3, 5]), 1: (0, L['OPTIONS'], [4, 6, 8, 32]),
       2: (0, L['PAUSED'], [9, 14, 1, 10]), 3: TXT(L['HELP'], L['HELPTEXT']),
       4: (0, L['EXTRAS'], [34, 35, 36]), 5: (2, -1, []), 6: (0, L['WORLDS'], [21, 22, 23]),
       7: (5, L['W1'], list(range(24, 30))), 8: (5, L['W2'], list(range(24, 29))),
       9: (5, L['W3'], list(range(24, 29))), 10: (2, L['CELLS'], []),
       14: TXT(L['RESET'], L['RESETDONE']), 16: (2, L['GOLD'], []), 17: (2, L['SILVER'], []),
       18: (2, -1, []), 19: TXT(L['LOCKED'], L['GOLDL']), 20: TXT(L['LOCKED'], L['SILVERL']),
       21: TXT(L['LOCKED'], L['BRONZEL'])}
UNUSED_SCREEN = 14                                   # ids 11, 12, 13, 15 are never opened

def menus():
    recs, where = [], {}
    for sid in sorted(SCR):
        kind, title, ent = SCR[sid]
        where[sid] = len(recs)
        recs += [kind, title, len(ent)] + ent
    assert len(recs) <= 108
    recs += [0] * (108 - len(recs))
    index = [where.get(i, where[UNUSED_SCREEN]) for i in range(22)]
    return recs + index + [v for c in CMD for v in c]

# ---------------------------------------------------------------- frames ("p", "g0".."g7")
PAL = [0xFFFF, 0xF800, 0x07E0, 0x001F, 0xFFE0, 0x8410, 0xA145]   # palette 0, slots 1..7 (RGB565)
ROT, ALL = (1, 2, 3), (1, 2, 3, 4, 5, 6, 7)
# (group, frame ids, width, height, palette slot (0 = transparent), transforms)
FRAMES = [
    (0, [0], 8, 8, 5, (4,)),              (0, [1, 2, 3], 4, 4, 6, ROT),       # launcher hub, debris
    (0, [4, 5], 8, 12, 1, ROT),           (0, range(6, 14), 4, 8, 1, ROT),    # torso/pilot, limbs
    (0, range(14, 22), 12, 12, 1, ROT),   (0, range(22, 26), 4, 8, 1, ROT),   # body, lower limbs
    (0, [30], 8, 8, 4, (4,)),             (0, [44, 45, 46], 12, 12, 4, ()),   # cursor, small ratings
    (0, [47, 48, 49], 20, 20, 4, ()),     (0, [50], 13, 13, 2, ()),           # big ratings, beaten
    (1, [51], 90, 90, 3, ()),             (1, [52], 80, 60, 3, ()),           # intro pictures
    (1, [53], 45, 19, 5, ALL),                                                # button-pad edge
    (2, range(32, 37), 16, 16, 2, ()),    (2, [54], 6, 16, 5, (4,)),          # cell icons, caps
    (2, [55, 56, 57], 16, 16, 6, ()),     (2, [58, 59, 60], 11, 22, 6, (4,)), # screen 5 scenery
    (2, [61, 62], 22, 6, 6, ()),          (2, range(63, 69), 32, 16, 2, ()),
    (2, [69, 70], 16, 16, 4, (2, 4, 5)),  (2, [71], 13, 13, 4, ()),
    (3, [26], 123, 50, 3, ()),                                                # title logo
    (3, [72], 8, 16, 5, (4,)),            (3, [73], 8, 8, 5, ()),             # backdrop cap, link
    (4, [27, 28, 29], 16, 16, 4, ()),     (4, [43], 13, 13, 1, ()),           # HUD item, clock
    (4, [74, 75], 6, 6, 5, ROT),          (4, range(76, 80), 40, 48, 6, ()),  # chain end, portrait
    (4, [80], 16, 16, 4, ()),             (4, [81, 82], 6, 6, 5, ROT),        # dialog icon, border
    (4, [84], 10, 8, 2, ()),              (4, [85], 4, 8, 5, (4,)),           # power bar
    (4, [86], 4, 6, 1, (5,)),
    (4, range(87, 98), 16, 16, 5, ()),                                        # tiles and objects
    (4, [186, 187], 16, 8, 1, ()),        (4, [188, 189, 192], 16, 16, 3, ()),  # world 2 backdrop
    (4, [190], 24, 24, 3, (4,)),          (4, [191], 32, 32, 4, (2, 4, 5)),
    (4, [193, 194], 32, 32, 3, ()),       (4, [195, 196, 197], 2, 2, 1, ()),
    (4, [291, 292], 48, 16, 1, ()),       (4, range(293, 299), 32, 16, 2, ()),  # world 3 backdrop
    (4, [392], 32, 16, 6, ()),            (4, [393], 32, 24, 6, ()),          # world 1 backdrop: 393, on the
    (4, range(394, 398), 32, 16, 6, ()),                                      # ground, reaches 394's base line
]
T_WALL, T_ITEM, T_GOAL, T_BONUS1, T_BONUS2 = 87, 88, 89, 90, 96   # tile/object frame ids

def frames():
    """Returns the files g0..g7, group slot bounds (9) and base slot per frame id (398)."""
    files, bounds, base, slot = [], [], [0] * 398, 0
    for g in range(8):
        bounds.append(slot)
        data = b''
        for grp, ids, w, h, col, tr in sorted(FRAMES, key=lambda f: (f[0], min(f[1]))):
            if grp != g: continue
            for f in ids:
                base[f] = slot
                slot += 1 + len(tr)
                data += struct.pack('>HHB', w, h, 0) + bytes([col]) * (w * h) + bytes([len(tr)] + list(tr))
        files.append(data)
    bounds.append(slot)
    assert slot <= 517
    return files, bounds, base

# ---------------------------------------------------------------- sounds ("s")
# 0 intro, 1 main menu summary, 2 demo, 3 fail, 4 success, 5..7 world music, 8 first level
def midi(note):
    trk = bytes([0, 0x90, note, 96, 96, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk
SOUNDS = [midi(60 + 2 * i) for i in range(9)]
SOUND_GROUPS = [(0, 1), (1, 1), (2, 7)]              # (first, count): intro, menu, play

# ---------------------------------------------------------------- tile types (b0 tileTypes)
# record: (first frame, frame count | loop mode << 8, delay, shape | material << 8)
TILES = {1: (T_WALL, 1, 1, 1), 2: (T_ITEM, 1, 1, 10), 3: (T_GOAL, 1, 1, 1),
         26: (T_BONUS1, 1, 1, 0), 56: (T_BONUS2, 1, 1, 0)}
WALL, ITEM, GOAL = 1, 2, 3

def b0():
    short = [v for r in range(71) for v in TILES.get(r, (T_WALL, 1, 1, 0))]
    skeleton, offsets = [0] * 90, [0] * 64                    # plain figure: no joint offsets
    pts = [(-8, -4), (8, -4), (8, 4), (-8, 4), (0, 0), (12, 0)] + [(0, 0)] * 4 + [(0, -6)] + [(0, 0)] * 7
    craft = struct.pack('>bb', 1, 1) + struct.pack('>36b', *[c for p in pts for c in p])
    colours = [0x808080, 0xFFFF00] + [0] * 5                  # quad, line
    captions = [92, 93] + [-1, 0] * 35                        # demo scene 0 only
    data = s16(*short) + s32(*skeleton) + s32(*offsets) + craft + s32(*colours)
    assert len(data) == 1250
    return data + bytes(5382 - 1250) + s32(*captions)

# ---------------------------------------------------------------- the level (b1) and level table (b4)
COLS, ROWS, START = 30, 14, (48, 192)
OBJECTS = [(5, 10, 1, ITEM), (9, 16, 1, ITEM)] + [(12, c, 2, GOAL) for c in range(24, 28)]
                                                     # (row, col, group, tile type); group 1 items, 2 goal pad;
                                                     # at the start aim a full-power shot takes both items, the start power one
MAP, DEMO_MAP = 1, 5                                 # map records (offsetTable 178 + 3r); loadLevel(5) in the demo
def level_map():
    cells = [WALL if r in (0, ROWS - 1) or c in (0, COLS - 1) else 0 for r in range(ROWS) for c in range(COLS)]
    return s16(COLS, ROWS, *cells)

def level_stream():
    out, prev = s16(START[0], START[1], len(OBJECTS)), -1
    for r, c, grp, anim in sorted(OBJECTS):
        gap = r * COLS + c - prev - 1
        prev = r * COLS + c
        out += bytes([gap]) if gap < 128 else bytes([0x80 | gap >> 8, gap & 0xFF])
        out += struct.pack('>bb', grp, anim)
    return out

OBJ, GRP, VAR = 0x4000000, 0x8000000, 0x10000000
ITEMS_GOT, ITEMS_NEEDED, TIME_LIMIT = 0x40000000 + 100 + 12, VAR + 12, VAR + 19
SCRIPT = [-4,
          3, 0, 12, -6,                          # player at rest: missed (a way to lose)
          2, GRP + 1, 16, -1, -6,                # touching an item collects it
          2, GRP + 2, -11, VAR + 5, 0, 10, -7, -6,     # touching the goal pad finishes the level; a hard
                                                 # landing also runs the block for its impact, which is skipped
          -3, 1, ITEMS_NEEDED, 2, 1, TIME_LIMIT, 60, -6,   # each attempt: 2 items, 60 s
          -5, -6]                                # per-step script: nothing
MSG_REC, MSG_CELL = 2, (0, 0, 2)                     # script record 2, played by world 1 stage 1 cell 3 only:
AT = SCRIPT.index(-3) + 1                            # the same script with a message at each attempt's start
MSG_SCRIPT = SCRIPT[:AT] + [17, 58] + SCRIPT[AT:]    # (op 17: show the level text 58, then play on)

def level_table():
    t = [0] * 324
    need = [[0, 1, 2, 3, 4, 5], [2, 3, 4, 5, 6], [4, 5, 6, 7, 8]]   # unlock thresholds
    for w, n in enumerate(STAGES):
        for s in range(n):
            i = w * 108 + s * 18
            t[i:i + 3] = [MAP, 3, need[w][s]]        # map record, 3 cells, unlock threshold
            for c in range(3):
                t[i + 3 + c * 3:i + 6 + c * 3] = [MSG_REC if (w, s, c) == MSG_CELL else 0, 0, 500]   # script record, stream block 0, target
    return s32(*t)

# ---------------------------------------------------------------- index ("i") and output
KEYS = [49, 100, 48, 106, 47, 102, 46, 104, 45, 103, 44, 45, 103, 49, 100, 48, 106,
        45, 103, 44, 43, 43, 45, 103, 44, 43, 46, 104, 47, 102]   # device key code + 50 (slider: right +1, left -1)

def main():
    os.makedirs(OUT, exist_ok=True)
    gfiles, gbounds, base = frames()
    strings = b''.join(utf(STR.get(i, '')) for i in range(NSTR))
    sounds = b''.join(SOUNDS)
    lmap, lstream, lscript, lmsg = level_map(), level_stream(), s32(*SCRIPT), s32(*MSG_SCRIPT)
    b1 = lmap + lstream + lscript + lmsg
    blocks = {0: (1, len(lmap))}                     # block id: (file, offset) of the object stream
    recs = {0: (1, len(lmap) + len(lstream), len(lscript)), MAP: (1, 0, len(lmap)), DEMO_MAP: (1, 0, len(lmap)),
            MSG_REC: (1, len(b1) - len(lmsg), len(lmsg))}

    fit = KEYS + [0, NSTR, NSTR, NSTR, NSTR] + gbounds + base
    fit += [n for f, n in SOUND_GROUPS] + [f for f, n in SOUND_GROUPS] + list(range(9))
    fit += [blocks.get(k, (0, 0))[0] for k in range(156)] + menus()
    assert len(fit) == 891
    offs = [0] + [len(strings)] * 3
    offs += [sum(map(len, SOUNDS[:i])) for i in range(9)] + [len(x) for x in SOUNDS]
    offs += [blocks.get(k, (0, 0))[1] for k in range(156)]
    offs += [v for r in range(156) for v in recs.get(r, (0, 0, 0))]   # records: (file, offset, bytes)
    assert len(offs) == 646
    files = {'i': bytes([1] * 9) + s16(*fit) + s32(*offs), 'l': strings,
             'p': bytes([1, len(PAL) + 1]) + s16(*[c - 65536 if c > 32767 else c for c in PAL]),
             's': sounds, 'b0': b0(), 'b1': b1, 'b4': level_table()}
    files.update(('g%d' % g, d) for g, d in enumerate(gfiles))
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f: f.write(data)
        print('%-3s %6d bytes' % (name, len(data)))

if __name__ == '__main__':
    main()
