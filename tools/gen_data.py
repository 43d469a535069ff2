#!/usr/bin/env python3
"""Writes the placeholder art and the plainest game data under src/main/resources/
(everything there except hud/, which belongs to the HUD class). Deterministic: the same
bytes on every run. Run from anywhere: python3 tools/gen_data.py

Byte layouts follow the readers (all big-endian, DataInputStream):
  images (.gxz/.png)   PNG, handed to Image.createImage (SoundManager.loadImage)
  .pdat                short 0, bool wide, short n, n*4 values (u8 when narrow)   loadShortTable
  .fdat                short 0, bool wide, short rows, per row u8 parts + parts*(u8,s8,s8,s8)  loadQuadTable
  .mdat                short 0, bool wide, short rows, per row u8 len + len*u8     loadRowTable
  refe.dat             int rows, int cols, rows*cols int                          GameMap.loadTileInfo
  map_F / fmap_K       UTF name, byte, int W, int H, int, int, W*H short (x outer)  GameMap.loadMapFile
  mapDoor/things/npc/monster/story/Skill_*.dat, sms.dat   short rows, short cols, rows*cols short
  data_S_dialogID / _touchoffID   short n, n*(short len, len*short)
  data_S_dialog, SkillInfo_*.dat, smsStr.dat   short n, n*UTF
A dialogIds entry is a list of (speaker, dialog index) pairs; speaker is the sprite type of
the one who talks (0 凌风, 3 怀玉, 4 马彪, 5 纪川) or 6 for anyone else; every line also
carries the speaker's name in its text.
"""
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def put(path, data):
    full = os.path.join(RES, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def S(*v):
    return struct.pack('>%dh' % len(v), *v)


def I(*v):
    return struct.pack('>%di' % len(v), *v)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def table(rows, cols):
    return S(len(rows), cols) + b''.join(S(*r) for r in rows)


def jagged(entries):
    return S(len(entries)) + b''.join(S(len(e), *e) for e in entries)


def texts(lines):
    return S(len(lines)) + b''.join(utf(s) for s in lines)


# ---------------------------------------------------------------- images
def png(w, h, rgb, shape=None):
    """A single-colour RGBA PNG; pixels outside shape(x, y) are transparent."""
    r, g, b = (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255
    raw = b''
    for y in range(h):
        raw += b'\0' + b''.join(bytes((r, g, b, 255 if shape is None or shape(x, y) else 0))
                                for x in range(w))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def diamond(w, h):
    return lambda x, y: abs(x - (w - 1) / 2) / (w / 2) + abs(y - (h - 1) / 2) / (h / 2) <= 1.0


# two 13x9 cells side by side: left = yes (left soft key), right = no (right soft key)
KEY = lambda x, y: x != 13
SINGLES = {  # path: (w, h, colour)
    '/logo_0.png': (120, 60, 0x3060a0), '/logo_1.png': (120, 60, 0xa04030),
    '/Prodata/cover.gxz': (240, 320, 0x20304a), '/Prodata/shengyinkaiqi.gxz': (120, 40, 0x604020),
    '/Prodata/shengyinkaiqikey.gxz': (26, 9, 0xe0c060), '/Prodata/menu1.gxz': (240, 320, 0x806040),
    '/Prodata/menu2.gxz': (100, 24, 0xa08050), '/Prodata/last1.gxz': (240, 120, 0x802020),
    '/Prodata/last2.gxz': (240, 120, 0xc06020), '/Prodata/xz1.gxz': (20, 36, 0x505070),
    '/Prodata/xz2.gxz': (20, 36, 0x70c070), '/Prodata/xz3.gxz': (8, 9, 0x909090),
    '/Prodata/xz4.gxz': (10, 9, 0xd0d040), '/Prodata/door.gxz': (23, 40, 0x6a4a2a),
    '/Prodata/door2.gxz': (69, 40, 0x5a3a1a), '/Prodata/box.gxz': (44, 24, 0xc09030),
    '/Prodata/fazhang.gxz': (26, 12, 0x8040c0), '/Prodata/bigfire.gxz': (48, 26, 0xf06010),
    '/Prodata/smallfire.gxz': (24, 16, 0xf0a010),
}

# sprite sets: name -> (w, h, colour); characters stand on their anchor, effects centre on it
ROLE_SETS = {
    'Lei': 0xd03030, 'Jing': 0x30a0d0, 'Lan': 0x30c060, 'HuaiYu': 0xd0a030,
    'LiSanShan': 0x9a6a3a, 'JiChuan': 0x5a7ad0, 'SheJing': 0x8a50b0, 'QiangDao': 0x705030,
    'ShaShiGuai': 0xb09060, 'YuYiMo': 0x6060a0, 'GuiMenMoRen': 0x502050, 'YouHunShiBing': 0x607080,
    'ChongShengGuiHu': 0xa05020, 'YiMoZhanShi': 0x803040, 'DaFeng': 0x40a0a0,
    'YiMoGongGong': 0x904080, 'TaoTie': 0x602020, 'NPC_YU': 0x3070b0, 'NPC_RenNan': 0xc0a070,
    'NPC_RenNv': 0xe090a0, 'NPC_XHM': 0x70b0b0, 'NPC_YanDi': 0xc04040, 'NPC_EShi': 0x505050,
    'NPC_RenLao': 0xa0a0a0, 'NPC_XianLao': 0xe0e0e0, 'NPC_XianNan': 0x90c0e0,
    'NPC_XianNv': 0xf0c0e0, 'NPC_XSB': 0x80a040, 'Shop': 0xe08030, 'DuBo': 0xc0c030,
}
EFFECT_SETS = {'sp_Hit': 0xffffff, 'sp_Door': 0x8080ff, 'mouse': 0x807060, 'flower': 0xf070b0,
               'mapkou': 0xffe060, 'sp': 0xffd040}


def sprite_set(prefix, w, h, rgb, dy, mdat_len):
    # one image part; 256 frames that all show it; 64 actions of mdat_len frames each
    put(prefix + '.gxz', png(w, h, rgb))
    put(prefix + '.pdat', S(0) + b'\0' + S(1) + bytes((0, 0, w, h)))
    put(prefix + '.fdat', S(0) + b'\0' + S(256) + bytes((1, 0, 0, (-w // 2) & 255, dy & 255)) * 256)
    put(prefix + '.mdat', S(0) + b'\0' + S(64) + bytes([mdat_len] + [i % 4 for i in range(mdat_len)]) * 64)


# ---------------------------------------------------------------- tiles
# id: (colour, type); type 1 = floor (walkable, floor layer), 0 = wall (20x20, depth pass)
TILES = {1: (0x4a9a4a, 1), 2: (0x1e4a22, 0), 3: (0x9a9a92, 1), 4: (0xa8783e, 1),
         5: (0x2e5e3e, 1), 6: (0xc8b040, 1), 7: (0xa23c3c, 1), 8: (0x6a6a72, 0)}
GRASS, TREE, STONE, WOOD, FOREST, MARK, MAPLE, WALL = range(1, 9)
N_TILES = 395  # GameMap loads f-1 .. f-395 at boot


def tiles():
    refe = [[0, 0, 0, 0, 0]]
    for i in range(1, N_TILES + 1):
        rgb, kind = TILES.get(i, (0x585858, 1))
        if kind == 1:
            put('/mapdata/f-%d.gxz' % i, png(20, 10, rgb, diamond(20, 10)))
            refe.append([1, 1, 10, 10, 1])
        else:
            put('/mapdata/f-%d.gxz' % i, png(20, 20, rgb))
            refe.append([1, 1, 10, 20, 0])
    put('/mapdata/refe.dat', I(len(refe), 5) + b''.join(I(*r) for r in refe))


def map_file(name, w, h, floor, border, walls=()):
    grid = [[floor] * h for _ in range(w)]
    for x in range(w):
        for y in range(h):
            if border and (x in (0, w - 1) or y in (0, h - 1)) or (x, y) in walls:
                grid[x][y] = border
    return utf(name) + b'\0' + I(w, h, 0, 0) + b''.join(S(*col) for col in grid)


def band(sums, diffs):
    """Tiles (x, y) with x+y in sums and x-y in diffs: a line across the hero's walk."""
    return [((s + d) // 2, (s - d) // 2) for s in sums for d in diffs if (s + d) % 2 == 0]


def doors(cells, stage, tx, ty, facing, gate=-1):
    # mapDoor row: cell A (y, x), cell B (y, x), target stage, target y, target x, facing, event
    # threshold (usable while it is below chapterId; -1 = always)
    cells = cells + cells[-1:] if len(cells) % 2 else cells
    return [[a[1], a[0], b[1], b[0], stage, ty, tx, facing, gate] for a, b in zip(cells[::2], cells[1::2])]


def row(eid, kind, outcome=0, arg=0, touch=0, role=0, stype=0, reward=-1, after=-1, quest=-1,
        mode=0, flag=0, style=99):
    # story row, 16 columns (StoryScript: id, trigger kind, touchOff slot, required quest, role,
    # sprite type, arrange, reward, outcome, argument, dialog before, dialog after, quest slot,
    # mode, triggered index, letterbox style)
    return [eid, kind, touch, -1, role, stype, 0, reward, outcome, arg, -1, after, quest, mode, flag, style]


def story(s, rows, dialog_ids, lines, touch):
    put('/storydata/story_%d.dat' % s, table(rows, 16))
    put('/storydata/data_%d_dialogID' % s, jagged(dialog_ids))
    put('/storydata/data_%d_dialog' % s, texts(lines))
    put('/storydata/data_%d_touchoffID' % s, jagged(touch))


def stage_files(s, door_rows=(), things=(), npcs=None, monsters=None):
    put('/mapinfo/mapDoor_%d.dat' % s, table(list(door_rows), 9))
    if things is not None:
        put('/mapinfo/things_%d.dat' % s, table(list(things), 8))
    if npcs is not None:
        put('/npcdata/npc_%d.dat' % s, table(npcs, 7))
    if monsters is not None:
        put('/npcdata/monster_%d.dat' % s, table(monsters, 7))


def world():
    # stage 44, the prologue (map file 0, fire map 0): the guests 马彪 (type 4) and 纪川 (type 5)
    # meet three 孤魂 (type 1000, roles 7-9, wave 0 of the scripted battle)
    put('/mapinfo/map_0.dat', map_file('城阳谷林', 48, 48, FOREST, TREE))
    stage_files(44, npcs=[[0, 4, 25, 20, 25, 20, 0], [0, 5, 27, 21, 27, 21, 0]],
                monsters=[[7, 1000, 22, 14, -1, -1, -1], [8, 1000, 25, 13, -1, -1, -1],
                          [9, 1000, 28, 14, -1, -1, -1]])
    rows = [row(0, 4), row(1, 2, 0, 0, style=0), row(2, 2, 4, 0), row(3, 2, 0, 1, style=0)]
    rows += [row(i, 4) for i in range(4, 18)]
    # never current (event 99 is never reached); they let NpcData spawn the two guests
    rows += [row(99, 3, role=0, stype=4, mode=2), row(99, 3, role=0, stype=5, mode=2)]
    story(44, rows, [[4, 0, 5, 1, 4, 2], [5, 3, 4, 4]], [
        '马彪：城阳谷林今夜阴风阵阵，怕是孤魂又出来作祟了。',
        '纪川：小心，林子里有东西在动……它们围上来了！',
        '马彪：来得正好，让它们尝尝我的厉害！',
        '纪川：总算打退了。孤魂越来越多，城阳谷怕是要不太平了。',
        '马彪：回村去吧，得让凌风那小子也提防着点。'], [[0, 0, 1, 1]])

    # stage 1 城阳谷潭 (map 1, fire map 3): hero at (38,38) for event 100, a 孤魂 patrolling
    # west of him, a chest, a wall line above him, a band of door cells below him to the town
    wall = band((70, 71), range(-2, 3))
    put('/mapinfo/map_1.dat', map_file('城阳谷潭', 48, 48, GRASS, TREE, wall))
    stage_files(1, doors(band((84, 85), range(-4, 5)), 5, 20, 20, 2),
                things=[[100, 9, 38, 36, 0, 1, 0, 0], [0, 14, 42, 42, 0, 1, 0, 0]],
                monsters=[[0, 1000, 30, 38, -1, -1, -1]])
    story(1, [row(100, 0, 0, 0, touch=0, quest=0)], [[0, 0, 0, 1]], [
        '凌风：这里便是城阳谷潭，水气阴冷，孤魂常在潭边游荡。',
        '凌风：娘的病要用鬼灯笼入药。潭边的孤魂身上常带着鬼灯笼，从它们身上取得六枚，就能回去熬药了。孤魂怕光，白日里多半躲在林子深处，一旦成群围上来就麻烦了，得一只一只地引出来收拾。'],
        [[40, 33, 4, 4]])

    # stage 5 姬水部落, the town: a villager (2100) who talks, a shopkeeper (2201), door bands
    # west to stage 1, south to the inn (41), east to the puzzle (4)
    put('/mapinfo/map_5.dat', map_file('姬水部落', 40, 40, STONE, WALL))
    west, south, east = band(range(34, 47), (-6, -7)), band((50, 51), range(-4, 5)), band(range(34, 47), (6, 7))
    stage_files(5, doors(west, 1, 40, 40, 0) + doors(south, 41, 12, 12, 2) + doors(east, 4, 15, 20, 0),
                things=[[0, 14, 17, 23, 3, 1, 0, 0], [1, 14, 25, 25, 2, 1, 0, 0], [2, 14, 23, 17, 1, 1, 0, 0]],
                npcs=[[0, 2100, 19, 19, 19, 19, 2], [0, 2201, 23, 22, 23, 22, 3]])
    story(5, [row(30000, 3, 0, 0, role=0, stype=2100, reward=101, after=1, quest=1, mode=1, flag=0)],
          [[6, 0, 6, 1], [6, 2]], [
              '村民：你就是城阳谷来的凌风？听说城阳谷那边有女子呼救，你快去看看吧！',
              '村民：这点盘缠你拿着，路上多加小心。',
              '村民：城阳谷的事，就拜托你了。'], [[0, 0, 1, 1]])

    # stage 41 旅馆 (map file 33): innkeeper (2200, dialog 0) and casino owner (2210, dialog 3)
    put('/mapinfo/map_33.dat', map_file('旅馆', 24, 24, WOOD, WALL))
    stage_files(41, doors(band((32, 33), range(-4, 5)), 5, 23, 23, 0),
                things=[[0, 14, 16, 16, 2, 1, 0, 0]],
                npcs=[[0, 2200, 11, 11, 11, 11, 2], [0, 2210, 14, 13, 14, 13, 3]])
    story(41, [], [[6, 0], [6, 1], [6, 1], [6, 2, 6, 3]], [
        '旅店老板：客官一路辛苦！住一晚，养足精神再上路吧。',
        '旅店老板：小店干净实惠，客官常来。',
        '赌场老板：小赌怡情，客官不妨试试手气？',
        '赌场老板：买大买小，买定离手！'], [[0, 0, 1, 1]])

    # stage 4 部落西郊, the block puzzle: one block (rows with -1 in column 0: block at
    # columns 4/5, target at 6/7, as the GateTile grid reads them: x = tile y, y = tile x)
    put('/mapinfo/map_4.dat', map_file('部落西郊', 30, 30, GRASS, TREE, [(x, 14) for x in range(10, 22)]))
    stage_files(4, doors(band((40, 41), range(-9, 0)), 5, 23, 19, 3)
                + [[-1, -1, -1, -1, 19, 15, 17, 15, -1]],
                things=[[0, 14, 17, 23, 2, 1, 0, 0]], monsters=[])
    story(4, [], [], [], [])

    # stage 16 机关洞, the puzzle with a reset (event 1700): the entry cell (35,18), a -1 row,
    # starts it (questStep); `#` puts the hero back on (35,18) and the blocks on their starts.
    # Block A north of that cell goes 2 tiles up (confirm, UP), block B south of it 2 tiles
    # down; both placed make event 1701, which opens the gate (threshold 1700) ~3 steps UP.
    put('/mapinfo/map_16.dat', map_file('机关洞', 40, 40, STONE, WALL))
    stage_files(16, [[18, 35, 18, 35, 16, 18, 35, 0, -1]]
                + doors(band((47, 48), range(13, 22)), 5, 23, 19, 3, 1700)
                + [[-1, -1, -1, -1, 17, 35, 15, 35, -1], [-1, -1, -1, -1, 20, 35, 22, 35, -1]],
                things=[], npcs=[], monsters=[])
    story(16, [], [], [], [])

    # stage 29 血枫林, the finale (event >= 2519): rows 2520 (failure) and 2522-2528 (success)
    put('/mapinfo/map_29.dat', map_file('血枫林', 40, 40, MAPLE, TREE))
    stage_files(29, things=None, npcs=[], monsters=[])
    story(29, [row(e, 2, 0, k) for k, e in enumerate((2520, 2522, 2524, 2526, 2528))],
          [[0, 0], [0, 1], [3, 2], [0, 3], [0, 4]], [
              '凌风：不行……力气用尽了……',
              '凌风：再加把劲，封印就要成了！',
              '怀玉：坚持住，凌风！',
              '凌风：血枫林的邪气……正在消散！',
              '凌风：结束了。城阳谷，终于可以安宁了。'], [[0, 0, 1, 1]])

    # battle backgrounds (fire maps 0-7, 23x23)
    for k in range(8):
        put('/firedata/fmap_%d.dat' % k, map_file('fire', 23, 23, (FOREST, GRASS, STONE, GRASS,
                                                                   STONE, STONE, STONE, STONE)[k], None))


# ---------------------------------------------------------------- skills
# columns: id, a, b, increment per tier, max tiers, mp, mp per tier, delay %, -, uses,
# learned, second animation (1-10), element (1-3). A positive a is rebuilt from the actor's
# base table on every load; "a"/"b" in the text are replaced by the numbers.
# Rows are in the order BattleController.runTurn casts them: row i is attackType i.
SKILLS = {
    'Lei': [
        ([6001, 60, 0, 5, 5, 6, 1, 75, 0, 0, 1, 1, 1], '烈风斩', '挥刀斩向一名敌人，造成攻击力a%的伤害。'),
        ([6011, 40, 0, 5, 5, 12, 2, 100, 0, 0, 1, 2, 1], '风卷残云', '刀风横扫，对全体敌人造成攻击力a%的伤害。'),
        ([6041, 30, 0, 5, 5, 10, 1, 50, 0, 0, 0, 4, 3], '清心诀', '驱散自身的异常状态，振作精神。'),
        ([6042, 3, -3, 1, 3, 8, 1, 50, 0, 0, 1, 4, 3], '护体罡气', '罡气护体，提升防御a点，持续b回合。'),
        ([6002, -5, 0, 0, 3, 8, 1, 75, 0, 0, 0, 3, 2], '镇魂诀', '以符咒镇住一名鬼魂类敌人，使其迟缓a回合。'),
        ([6051, 100, 0, 10, 5, 20, 2, 100, 0, 0, 0, 5, 2], '同仇敌忾', '与同伴合击一名敌人，造成攻击力a%的伤害。')],
    'Jing': [
        ([6121, 20, 0, 5, 5, 8, 1, 75, 0, 0, 1, 5, 1], '回春术', '为一名队友恢复生命，效果为攻击力的a%。'),
        ([6122, 35, 0, 0, 3, 6, 1, 50, 0, 0, 1, 5, 1], '净心咒', '解除一名队友的异常状态。'),
        ([6123, 30, 20, 5, 5, 20, 2, 100, 0, 0, 0, 6, 1], '还魂术', '复活一名倒下的队友，恢复a%生命与b%法力。'),
        ([6131, 5, 0, 1, 5, 16, 2, 100, 0, 0, 0, 6, 1], '甘霖', '为全体队友恢复生命，效果为攻击力的a%。'),
        ([6101, 50, 0, 5, 5, 6, 1, 75, 0, 0, 1, 1, 2], '灵符', '掷出灵符攻击一名敌人，必定命中，造成攻击力a%的伤害。'),
        ([6111, 0, -3, 0, 3, 12, 2, 75, 0, 0, 0, 3, 2], '迷魂香', '使全体敌人陷入迷魂，持续b回合。'),
        ([6124, 3, -3, 1, 3, 10, 1, 50, 0, 0, 0, 4, 3], '灵护', '为一名队友施加护身灵气，持续b回合。'),
        ([6125, 75, -3, 5, 3, 10, 1, 50, 0, 0, 0, 4, 3], '疾风咒', '提升一名队友的速度，持续b回合。'),
        ([6132, -10, 0, 0, 3, 0, 0, 100, 0, 0, 0, 7, 1], '舍身咒', '牺牲自身生命，为全体队友恢复a点生命。')],
    'Lan': [
        ([6201, 50, 0, 5, 5, 6, 1, 75, 0, 0, 1, 1, 1], '飞刃', '掷出飞刃攻击一名敌人，造成攻击力a%的伤害。'),
        ([6211, 30, 0, 5, 5, 14, 2, 100, 0, 0, 1, 2, 1], '漫天花雨', '飞刃齐发，对全体敌人造成攻击力a%的伤害。'),
        ([6241, 60, -10, 5, 3, 6, 1, 50, 0, 0, 0, 4, 3], '血祭', '消耗当前生命的b%，提升自身攻击。'),
        ([6202, 25, -3, 5, 3, 8, 1, 75, 0, 0, 0, 3, 2], '缠丝', '以丝线缠住一名敌人，持续b回合。'),
        ([6221, 30, -20, 5, 3, 10, 1, 75, 0, 0, 0, 5, 1], '舍己护人', '以自身生命的b%为代价，为一名队友恢复生命。'),
        ([6203, 30, 0, 5, 5, 8, 1, 75, 0, 0, 0, 2, 3], '疾影', '闪身突袭一名敌人，造成攻击力a%的伤害。')],
    'HuaiYu': [
        ([6301, 5, -150, 1, 5, 8, 1, 75, 0, 0, 1, 1, 3], '玉碎', '重击一名敌人，造成攻击力b%的伤害，暴击率提升a%。'),
        ([6341, 160, -3, 0, 3, 10, 1, 50, 0, 0, 0, 4, 3], '凝神', '凝聚心神，提升暴击，持续b回合。'),
        ([6311, 200, -100, 0, 3, 18, 2, 100, 0, 0, 1, 2, 3], '玉龙吟', '对全体敌人造成攻击力b%的伤害。'),
        ([6302, 9, 0, 1, 5, 8, 1, 75, 0, 0, 1, 1, 1], '断水', '攻击一名敌人，造成攻击力a%的伤害。'),
        ([6312, 6, 0, 1, 5, 16, 2, 100, 0, 0, 0, 2, 1], '千山雪', '对全体敌人造成攻击力a%的伤害。'),
        ([6303, 5, 0, 1, 5, 10, 1, 75, 0, 0, 0, 2, 2], '吸元', '攻击一名敌人并吸取生命。'),
        ([6304, 40, 0, 5, 5, 10, 1, 75, 0, 0, 0, 3, 2], '碎甲', '削弱一名敌人的防御。'),
        ([6342, 10, -3, 1, 3, 10, 1, 50, 0, 0, 0, 4, 3], '玉盾', '提升自身防御，持续b回合。'),
        ([6305, 20, 0, 5, 5, 10, 1, 75, 0, 0, 1, 2, 3], '疾雷', '雷光击向一名敌人。')],
    'Lss': [
        ([6401, 20, 0, 5, 3, 6, 1, 75, 0, 0, 1, 1, 1], '开山斧', '抡斧劈向一名敌人，造成攻击力a%的伤害。'),
        ([6411, 20, 0, 5, 3, 12, 2, 100, 0, 0, 1, 2, 1], '旋风斧', '抡斧横扫全体敌人，造成攻击力a%的伤害。'),
        ([6441, 60, -3, 0, 3, 8, 1, 50, 0, 0, 1, 4, 3], '狂怒', '怒气勃发，提升自身攻击，持续b回合。')],
}


def skills():
    for name, rows in SKILLS.items():
        put('/Skill_%s.dat' % name, table([r for r, _, _ in rows], 13))
        put('/SkillInfo_%s.dat' % name, texts([s for _, n, d in rows for s in (n, d)]))


# ---------------------------------------------------------------- music
def midi(notes, program, tempo=500000):
    """Format 0, one track, 96 ticks a quarter; notes = [(pitch, quarters)]."""
    def vlq(n):
        out = [n & 127]
        while n > 127:
            n >>= 7
            out.insert(0, (n & 127) | 128)
        return bytes(out)
    ev = b'\0\xff\x51\x03' + tempo.to_bytes(3, 'big') + b'\0' + bytes((0xc0, program))
    for pitch, q in notes:
        ev += b'\0' + bytes((0x90, pitch, 96)) + vlq(int(96 * q)) + bytes((0x80, pitch, 0))
    ev += b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


MUSIC = {
    '/menu.mid': (midi([(60, 1), (64, 1), (67, 1), (72, 2), (67, 1), (64, 1), (60, 2)], 0)),
    '/city1.mid': (midi([(62, 1), (65, 1), (69, 2), (67, 1), (65, 1), (62, 2)], 73)),
    '/city2.mid': (midi([(57, 1), (60, 1), (64, 2), (62, 1), (60, 1), (57, 2)], 24)),
    '/fire.mid': (midi([(52, .5), (55, .5), (59, .5), (55, .5), (52, .5), (55, .5), (60, 1)], 48, 350000)),
    '/firewin.mid': (midi([(67, .5), (67, .5), (67, .5), (72, 2)], 56)),
}


def main():
    for path, (w, h, rgb) in SINGLES.items():
        put(path, png(w, h, rgb, KEY if 'key' in path else None))
    for name, rgb in ROLE_SETS.items():
        sprite_set('/roledata/' + name, 16, 32, rgb, -32, 4)
    for name, rgb in EFFECT_SETS.items():
        sprite_set('/Prodata/' + name, 16, 16, rgb, -8, 24 if name == 'sp_Door' else 4)
    tiles()
    world()
    skills()
    for path, data in MUSIC.items():
        put(path, data)
    put('/dat/smsStr.dat', texts(['短信点播', '购买后即可继续冒险。']))
    put('/dat/sms.dat', table([[0, 3, 0, 0, 0, 0]], 6))


if __name__ == '__main__':
    main()
