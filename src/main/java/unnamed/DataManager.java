/*
 * Holds the item catalogue and the player's inventory in one shared singleton: short tables of
 * per-item numbers, with String tables of name and description pairs aligned to them row for row.
 * Items enter through addItem, which routes an id by its hundreds or thousands to a category slot
 * array or to the bag. They leave through removeItem or equipFromBag, both of which go through
 * consumeItem, and consumeItem keeps filled slot rows packed from index 0. Each slot row caches
 * the item's table index next to its id, so equipFromBag, diffStats and getSlotAttribute read
 * stats from equipTable without searching. clearSlots resets all inventory and equipped state,
 * because an id of 0 is what marks a row as free.
 */
package unnamed;

/**
 * Manages equipment, consumables, and inventory.
 * Each table row starts with the item id; the info tables hold name and description at the same row index.
 * Inventory slot rows hold: 0:id 1:table index 2:count
 */
public final class DataManager {
    
    /**
     * Created on the first getInstance call and then kept, so every caller shares the same tables
     * and slot arrays.
     */
    private static DataManager instance = null;
    /**
     * One row per equipment id, 13 columns each. Column 0 is the id that getRow, getIndex and
     * findIndex search for, and column 3 is what getSlotAttribute returns. diffStats builds a
     * 13-entry array, so every row must keep exactly 13 columns. Lookups scan linearly, so row
     * order only matters for keeping equipInfo aligned.
     */
    public short[][] equipTable        = {{1101,  90,   0, 2000,    2, 0,  0, 0, 0, 0,    2,  5, 0}, 
                                          {1102, 100,   0, 2000,    2, 12, 0, 1, 0, 3,  380,  6, 0}, 
                                          {1103, 110,   0, 2000,    2, 28, 0, 3, 0, 7, 1290,  6, 0}, 
                                          {1104, 120, 100, 2000,    2, 45, 2, 7, 0,16, 2040,  7, 0}, 
                                          {1105, 120,   0, 3000,    2, 30, 0, 1, 3, 6, 1500,  7, 0}, 
                                          {1106, 110,   0, 3000,    1, 15, 0, 0, 0, 2,  410,  0, 0}, 
                                          {1107, 120,  50, 3000,    1, 30, 0, 5, 0, 0, 1860,  0, 0}, 
                                          {1108, 130, 200, 3000,    1, 50, 0,10, 0,10, 4500,  1, 0}, 
                                          {1109,  30,   0, 4000,    8,  3, 0, 0, 0, 0,    2,  8, 0}, 
                                          {1110,  30,   0, 4000,   12, 18, 0, 6, 0, 6,  170,  9, 0}, 
                                          {1111,  30,   0, 4000,   12, 48, 2, 8, 0, 5, 1200,  9, 0},
                                          {1112,  30,   0, 4000,    4, 63, 1, 6, 0, 4,  750,  9, 0},
                                          {1113,  30,   0, 4000,    4, 90, 0,10, 0,10, 3900, 11, 0},
                                          {1114,  30,   0, 4000,    8, 96, 5, 0, 5, 0, 4700, 12, 0},
                                          {1115, 100,   0, 3000,   15, 30, 0, 0, 0, 0, 3800,  8, 0},
                                          {1201,   0,  16,    0,    2,  0, 0, 0, 0, 0,    2, 19, 0},
                                          {1202,   0, 224,    0,    2,  0, 1, 1, 0, 0,  102, 19, 0},
                                          {1203,   0, 432,    0,    2,  0, 3, 2, 0, 0,  673, 19, 0},
                                          {1204,   0, 640,    0,    2,  8, 6, 3, 0, 3, 1130, 20, 0},
                                          {1205,   0, 336,    0,    1,  0, 1, 1, 0, 1,  233, 19, 0},
                                          {1206,   0, 648,    0,    1,  0, 3, 3, 0, 3,  844, 19, 0},
                                          {1207,   0, 960,    0,    1,  6, 0, 5, 0, 8, 1100, 20, 0},
                                          {1208,   0,   8,    0,    8,  0, 0, 0, 0, 0,   31, 19, 0},
                                          {1209,   0, 112,    0,   12,  0, 1, 2, 0, 0,  100, 19, 0},
                                          {1210,   0, 216,    0,   12,  0, 3, 3, 0, 3,  656, 19, 0},
                                          {1211,   0, 226,    0,    4,  3, 2, 2, 0, 0,  666, 19, 0},
                                          {1212,   0, 320,    0,   12,  2, 4, 3, 0, 3, 1010, 20, 0},  
                                          {1301,   0,  27,    0,    2,  0, 0, 0, 0, 0,   94, 22, 0},
                                          {1302,   0, 374,    0,    2,  0, 4, 0, 0, 0,  433, 22, 0},
                                          {1303,   0, 720,    0,    2,  0, 6, 5, 0, 0,  897, 22, 0},
                                          {1304,   0,1067,    0,    2,  0,10, 2, 5, 0, 2100, 22, 0},
                                          {1305,   0, 560,    0,    1,  0, 2, 0, 0, 2,  170, 23, 0},
                                          {1306,   0,1080,    0,    1,  0, 5, 1, 0, 2,  460, 23, 0},
                                          {1307,   0,1600,    0,    1,  0, 8, 4, 0, 6,  950, 23, 0},
                                          {1308,   0,  14,    0,    8,  0, 0, 0, 0, 0,    2, 21, 0},
                                          {1309,   0, 187,    0,   12,  0, 1, 2, 0, 0,  168, 21, 0},
                                          {1310,   0, 360,    0,   12,  0, 6, 6, 0, 0,  940, 21, 0},
                                          {1311,   0, 380,    0,    4,  0, 2, 4, 0, 2,  655, 21, 0},
                                          {1312,   0, 533,    0,   12,  0, 8, 6, 0, 4, 3200, 21, 0},
                                          {1401,   0,  11,    0,    2,  0, 0, 0, 0, 0,   22, 25, 0},
                                          {1402,   0, 150,    0,    2,  0, 1, 0, 3, 0,  110, 25, 0},
                                          {1403,   0, 290,    0,    2,  0, 2, 0, 5, 1,  324, 25, 0},
                                          {1404,   0, 426,    0,    2,  0, 4, 2, 6, 0,  860, 25, 0},
                                          {1405,   0, 224,    0,    1,  0, 1, 0, 2, 0,  120, 26, 0},
                                          {1406,   0, 432,    0,    1,  0, 2, 1, 5, 0,  346, 26, 0},
                                          {1407,   0, 640,    0,    1,  0, 4, 2, 4, 2,  790, 26, 0},
                                          {1408,   0,   6,    0,    8,  0, 0, 0, 0, 0,    2, 24, 0},
                                          {1409,   0,  75,    0,   12,  0, 1, 1, 0, 3,  110, 24, 0},
                                          {1410,   0, 144,    0,   12,  0, 2, 3, 2, 1,  690, 24, 0},
                                          {1411,   0, 148,    0,    4,  0, 2, 2, 4, 0,  332, 24, 0},
                                          {1412,   0, 214,    0,   12,  0, 4, 0, 6, 3,  810, 24, 0},
                                          {1501,   0,   0,    0,   15,  0, 0, 0, 0, 1,    2, 17, 0},
                                          {1502,   0,   0,    0,   15,  0, 1, 0, 0, 2,  120, 17, 0},
                                          {1503,   0,  50,    0,   15,  3, 0, 0, 0, 2,  360, 17, 0},
                                          {1504,   0, 200,    0,   15,  0, 3, 0, 2, 3,  850, 16, 0},
                                          {1505,   0, 100,    0,   15,  0,10,10,10, 0,  950, 18, 0},
                                          {1506,   0, 100,    0,   15, 10, 0, 0,10,10,  950, 18, 0},
                                          {1507,   0, 100,    0,   15, 10, 0,10, 0,10,  950, 18, 0},
                                          {1508,   0, 600,    0,   15, 10,10, 0, 0, 0,  950, 18, 0}};
    /**
     * Rows for ids 3xxx and 4xxx, seven columns each; a bag row's column 1 holds the index into
     * this table. The id ranges decide which list a bag item is reported in: 3100–3399 in
     * getRestoreIds, 3400–3999 in getCureIds, 4000 and above in getQuestItemIds.
     */
    public short[][] consumableTable   = {{3101, 80,  0, 10, 27, 10,  0},
                                          {3102,200,  0, 80, 27, 10,  0},
                                          {3201,  0, 80, 10, 28, 10,  0},
                                          {3202,  0,200, 80, 28, 10,  0},
                                          {3301, 80, 80, 40, 29, 10,  0},
                                          {3302,400,100,200, 29, 10,  0},
                                          {3303,100,400,200, 29, 10,  0},
                                          {3401,  0,  0, 30, 29, 10,  0},
                                          {3402,  0,  0,200, 29, 10,  0},
                                          {3501,150,150,100, 27, 10,  0},
                                          {4001,  0,  0,  0,  0,  0,  0},
                                          {4002,  0,  0,  0,  0,  0,  0},
                                          {4003,  0,  0,500,  0,  0,  0},
                                          {4004,  0,  0,  0,  0,  0,  0}};
    /**
     * Aligned with equipTable by row: getInfo finds the id's row index in equipTable and returns
     * the pair at that same index here. Adding or removing an item must therefore change both
     * tables at the same position, or every later item gets the wrong name.
     */
    public String[][] equipInfo        = {{"猎刀","简单的剥皮打猎用刀。"}, //1101
                                          {"猎魔刀","猎杀邪魔的武器，受天罚之力祝福。"}, //1102
                                          {"冷月弯刀","太阴之气幻化的兵刃。"}, //1103
                                          {"嘲风","龙族传古神器，同嘲风之名。"}, //1104
                                          {"紫金鱼竿","鱼竿上纹有一条紫色的金鱼。"}, //1105
                                          {"青铜剑","剑身纹有古代文字，不可考证。"}, //1106
                                          {"玄铁重剑","玄铁铸成，大巧不工。"}, //1107
                                          {"冰岚","自身神力激荡而成，神剑冰岚。"}, //1108
                                          {"短杖","简单的手杖，旅行者经常使用。"}, //1109
                                          {"玉如意","温润的玉如意，持有者魔力加强。"}, //1110
                                          {"珍珑魔杖","天地灵气凝华成此杖。"}, //1111
                                          {"仙尊法杖","刻有先天三清尊神金身的法杖。"}, //1112
                                          {"幽夜","上古邪魔之杖，千万灵魂集合而成。"}, //1113
                                          {"星算子","龙族秘宝之一，操控天象扭转乾坤。"}, //1114
                                          {"旧压感笔","看起来不象这个世界的东西……"}, //1115
                                          {"毛毡帽","猎人的帽子，有一定保暖作用。"}, //1201
                                          {"魔皮盔","奇妙材料制作的黑色头罩。"}, //1202
                                          {"龙牙冠","传说用龙族牙齿编制。"}, //1203
                                          {"魔星","阎魔之盔，有强大杀伤力。"}, //1204
                                          {"寒铁盔","用千年寒铁打造，坚固无比。"}, //1205
                                          {"星铁盔","用天上坠星打造，完美防护。"}, //1206
                                          {"刑天头盖","刑天之首凝血而成。"}, //1207
                                          {"蚕丝冠","真丝制冠可醒脑提神。"}, //1208
                                          {"花翎巾","蓝翎竹制成的头冠，可以提供灵力。"}, //1209
                                          {"紫霞冠","雍容华贵的宝冠，光灿夺目。"}, //1210
                                          {"天宝魔符","此符文有助周天循环。"}, //1211
                                          {"异魔符文","以天罡符文于中央镇压异魔之力。"}, //1212
                                          {"厚皮甲","城阳谷的猛兽皮制成，防护效果好。"}, //1301
                                          {"影魔皮衣","生活在阴影中的妖魔之皮制成。"}, //1302
                                          {"影钢铠","以影魔钢打造而成,暗杀极品。"}, //1303
                                          {"魔翼","强大影魔之翼缝制，佩戴者隐显自如。"}, //1304
                                          {"黄金甲","满城皆穿，提供全面保护。"}, //1305
                                          {"星钢铠","星钢精制而成，天下无敌。"}, //1306
                                          {"逆鳞","龙族颈下逆鳞制成，提升功力。"}, //1307
                                          {"修行法袍","法术修行者的统一着装。"}, //1308
                                          {"火焰衣","绘有火焰纹章，令施法者法力无穷。"}, //1309
                                          {"天魔法袍","上古天魔强化过的战袍。"}, //1310
                                          {"冰蚕袍","天上界冰蚕丝制成的战袍。"}, //1311
                                          {"无缝","天衣无缝，上有七宝华文。"}, //1312
                                          {"青皮靴","皮制的马靴，可以起到防御的作用。"}, //1401
                                          {"魔皮靴","影魔皮制品套件之一。"}, //1402
                                          {"玄灵靴","异怪玄灵附着的靴子。"}, //1403
                                          {"魔踏","蚩尤的战靴，可踏破巨山，踩断河流。"}, //1404
                                          {"黑铁靴","靴子的表面有点生锈。"}, //1405
                                          {"白金靴","坚固的白金制作的防具，有很强防御力。"}, //1406
                                          {"韦驮天","登山涉水如履平地，登天入地无所不能。"}, //1407
                                          {"布鞋","布缝制的鞋子，穿着起来很舒适。"}, //1408
                                          {"五行履","绘有五行秘咒，令施法者法力提高。"}, //1409
                                          {"天晶幻履","补天之天晶嵌入靴子，实属神物。"}, //1410
                                          {"摘星履","太傅亲手缝制的靴子，十分可爱。"}, //1411
                                          {"麒麟","左脚为麒，右脚为麟。"}, //1412
                                          {"护身符","元初之时，天上陨落的碎石，可佩戴。"}, //1501
                                          {"玛瑙坠","用玛瑙制成，据说有避邪的功用。"}, //1502
                                          {"妖魂坠","暗红的通体，赤色的光润。"}, //1503
                                          {"九龙符","受到龙族祝福的坠饰，天上界太傅拥有。"}, //1504
                                          {"青龙眼","龙眼形状，源自青龙的无上法力。"}, //1505
                                          {"白虎牙","猛虎形状，源自白虎的无上法力。"}, //1506
                                          {"朱雀羽","神鸟形状，源自朱雀的无上法力。"}, //1507
                                          {"玄武鳞","巨龟形状，源自玄武的无上法力。"}, //1508
                                   };
    /**
     * Aligned with consumableTable the same way, so both tables must keep the same length and
     * order.
     */
    public String[][] consumableInfo   = {{"蛇油膏","采自剧毒蝮蛇，治疗轻伤，可恢复80体力。"}, //3101
                                          {"断续胶","人间圣药，百药之首，可恢复200体力。"}, //3102
                                          {"蜂王浆","采自蜂巢的深处，可恢复80灵力。"}, //3201
                                          {"紫霞散","紫霞仙子采天地灵气所制，可恢复200灵力。"}, //3202
                                          {"百花露","用百花调配，可恢复80体力和80灵力。"}, //3301
                                          {"混元丹","盘古骨髓所化，可恢复400体力、100灵力。"}, //3302
                                          {"仙灵露","百年晨曦甘露，可恢复100体力、400灵力。"}, //3303
                                          {"清爽茶","饮后神清气爽，解除不良状态。"}, //3401
                                          {"龟元散","千年灵龟炮制，解除全队不良状态。"}, //3402
                                          {"孟婆汤","孟婆老字号！香甜可口，复活队友！"}, //3501
                                          {"鬼灯笼","为凌风母亲熬制药物的关键材料。"}, //4001
                                          {"大风号角","用来联络大风的号角，材质古朴，声音浑厚。"}, //4002
                                          {"无双调料","天上天下超级无敌最强大的调味料。"}, //4003
                                          {"唐慕之宝","小木盒中整齐的叠放着一张手绢，香气宜人。"}, //4004
                                          };
    /**
     * Each category array has exactly as many rows as equipTable has ids in its range (15, 12, 12,
     * 12 and 8), so every distinct listed id can get its own row and insertItem never runs out of
     * space for one.
     */
    public short[][] weaponSlots    = new short[15][3]; //ids 11xx
    public short[][] armorSlots     = new short[12][3]; //ids 12xx
    public short[][] helmetSlots    = new short[12][3]; //ids 13xx
    public short[][] shoeSlots      = new short[12][3]; //ids 14xx
    public short[][] ornamentSlots  = new short[8][3]; //ids 15xx
    /**
     * Fourteen rows, matching the fourteen rows of consumableTable, so each listed consumable id
     * can hold its own row.
     */
    public short[][] bagItems       = new short[14][3];
    /**
     * Four characters of five rows each. A character index above 3 pushes the row past 19 and
     * throws ArrayIndexOutOfBoundsException.
     */
    public short[][] equippedSlots  = new short[20][2];
        
    /**
     * Private, so getInstance is the only way to reach the shared state.
     */
    private DataManager(){}
    
    /**
     * The first call creates the instance and later calls return that same object, so changes made
     * through one caller are seen by all.
     */
    public static DataManager getInstance(){
        if (instance == null){
            instance = new DataManager();
        }
        return instance;
    }

    /**
     * Zeroes every column of every slot row. Because insertItem and the id searches treat id 0 as
     * an empty row, this leaves the bag, the category arrays and all equipped rows empty. The
     * inner bounds 3 and 2 match the widths the arrays were created with.
     */
    public final void clearSlots(){
        for (int i = 0; i < weaponSlots.length; i++){
            for (int i2 = 0; i2 < 3; i2++){
                weaponSlots[i][i2] = 0;
            }
        }
        for (int i = 0; i < armorSlots.length; i++){
            for (int i2 = 0; i2 < 3; i2++){
                armorSlots[i][i2] = 0;
            }
        }
        for (int i = 0; i < helmetSlots.length; i++){
            for (int i2 = 0; i2 < 3; i2++){
                helmetSlots[i][i2] = 0;
            }
        }
        for (int i = 0; i < shoeSlots.length; i++){
            for (int i2 = 0; i2 < 3; i2++){
                shoeSlots[i][i2] = 0;
            }
        }
        for (int i = 0; i < ornamentSlots.length; i++){
            for (int i2 = 0; i2 < 3; i2++){
                ornamentSlots[i][i2] = 0;
            }
        }
        for (int i = 0; i < bagItems.length; i++){
            for (int i2 = 0; i2 < 3; i2++){
                bagItems[i][i2] = 0;
            }
        }
        for (int i = 0; i < equippedSlots.length; i++){
            for (int i2 = 0; i2 < 2; i2++){
                equippedSlots[i][i2] = 0;
            }
        }
    }
    
    public final String[] getInfo(short id){
        // Returned for ids from 2000 through 3000 and for ids not found in their table. On a
        // match, the stored row array itself is returned, so writing into the result changes the
        // stored name or description.
        String[] empty = {"",""};
        if (id < 2000){ //Equip
            for (int i = 0; i < equipTable.length; i++){
                if (equipTable[i][0] == id) return equipInfo[i];
            }
        } else if (id > 3000){ //Consumable
            for (int i = 0; i < consumableTable.length; i++){
                if (consumableTable[i][0] == id) return consumableInfo[i];
            }
        }
        return empty;
    }
    
    /**
     * Dispatches on the thousands digit: 1xxx searches equipTable, while 3xxx and 4xxx search
     * consumableTable. Any other thousands digit, or an id missing from its table, yields null.
     * The returned array is the table's own row, so writes to it change the table.
     */
    public final short[] getRow(short id){
        switch(id/1000){
            case 1 : {for (int i = 0; i < equipTable.length; i++){if (equipTable[i][0] == id) return equipTable[i];} break;} //Equip
            case 3 : {for (int i = 0; i < consumableTable.length; i++){if (consumableTable[i][0] == id) return consumableTable[i];} break;} //Consumable
            case 4 : {for (int i = 0; i < consumableTable.length; i++){if (consumableTable[i][0] == id) return consumableTable[i];} break;} //Consumable
            default: break;
        }
        return null;
    }
    
    /**
     * Same dispatch as getRow, but returns the row position. When nothing matches it returns 0,
     * which cannot be told apart from the first row. For example, getIndex(1199) returns 0, the
     * index of 1101. insertItem and setEquipped store this value in column 1.
     */
    public final short getIndex(short id){
        switch(id/1000){
            case 1 : {for (short i = 0; i < equipTable.length; i++){if (equipTable[i][0] == id) return i;} break;} //Equip
            case 3 : {for (short i = 0; i < consumableTable.length; i++){if (consumableTable[i][0] == id) return i;} break;} //Consumable
            case 4 : {for (short i = 0; i < consumableTable.length; i++){if (consumableTable[i][0] == id) return i;} break;} //Consumable
            default: break;
        }
        return 0;
    }
    
    /**
     * Ids from 2000 through 3000 are ignored, as are equipment ids whose hundreds are outside
     * 11–15. For example, 1601 gives 16 and matches no case. 1203/100 is 12, so 1203 goes to
     * armorSlots.
     */
    public final void addItem(short id){
        if (id < 2000){ //Equip
            switch(id/100){
                case 11 : insertItem(id,weaponSlots); break;
                case 12 : insertItem(id,armorSlots); break;
                case 13 : insertItem(id,helmetSlots); break;
                case 14 : insertItem(id,shoeSlots); break;
                case 15 : insertItem(id,ornamentSlots); break;
                default: break;
            }
        } else if (id > 3000){ //Consumable
            insertItem(id,bagItems);
            // Only these three ids also count towards a quest objective; 4002 does not.
            if (id == 4001 || id == 4003 || id == 4004){
                SkillManager.getInstance().countQuestItem(id,(short)1);
            }
        }
    }
    
    /**
     * Scans from row 0 and checks for an empty row before checking for a match. Since consumeItem
     * keeps filled rows packed ahead of empty ones, reaching an empty row means the id was not
     * held yet, so the new row goes there. If every row holds some other id, the item is not
     * stored and nothing reports it.
     */
    private void insertItem(short id, short[][] slots){
        for (int i = 0; i < slots.length; i++){
            if (slots[i][0] == 0){ //New Slot
                slots[i][0] = id;
                slots[i][1] = getIndex(id);
                // A new row starts at a count of 1, and each further add of the same id raises it
                // by one.
                slots[i][2] = 1;
                return;
            }
            if (slots[i][0] == id){ //Same item already held
                slots[i][2] += 1;
                // For example, a count of 99 becomes 100 and is set back to 99, so adds beyond 99
                // leave the count unchanged.
                if (slots[i][2] > 99) slots[i][2] = 99; //Item quantity max is 99
                return;
            }
        }
    }
    
    /**
     * Routes exactly as addItem does. The return value only tells which branch ran: true for every
     * id below 2000 and false otherwise. It does not tell whether a matching row existed or was
     * removed.
     */
    public final boolean removeItem(short id, short amount){
        if (id < 2000){
            switch(id/100){
                case 11 : consumeItem(id,amount,weaponSlots); break;
                case 12 : consumeItem(id,amount,armorSlots); break;
                case 13 : consumeItem(id,amount,helmetSlots); break;
                case 14 : consumeItem(id,amount,shoeSlots); break;
                case 15 : consumeItem(id,amount,ornamentSlots); break;
                default: break;
            }
            return true;
        } else if (id > 3000){ //Consumable
            consumeItem(id,amount,bagItems);
        }
        return false;
    }
    
    /**
     * Static and independent of the instance, so it works on whatever slot array is passed. It
     * finds the first row with the id and subtracts amount. Only when the count drops to zero or
     * below is the row removed. An amount larger than the count also removes the row.
     */
    public static void consumeItem(short id, short amount, short[][] slots){
        int eraseIndex = -1;
        for (int i = 0; i < slots.length; i++){
            if (slots[i][0] == id){
                slots[i][2] -= amount;
                if (slots[i][2] <= 0){
                    eraseIndex = i;
                }
                break;
            }
        }
        // No matching row, or a count still above zero, leaves the array as it is apart from that
        // subtraction.
        if (eraseIndex == -1) return;
        // Shifts every later row up by one and zeroes the last row, so filled rows stay packed
        // from index 0. For example, with rows [1101×1, 1102×3, 1103×2, empty…], consuming one
        // 1101 gives [1102×3, 1103×2, empty…].
        for (int i = eraseIndex; i < slots.length; i++){
            if (i+1 < slots.length){
                slots[i][0] = slots[i+1][0];
                slots[i][1] = slots[i+1][1];
                slots[i][2] = slots[i+1][2];
            } else {
                slots[i][0] = 0;
                slots[i][1] = 0;
                slots[i][2] = 0;
                return;
            }
        }
    }
    
    //equippedSlots: 5 rows per character starting at charRow*5, offsets 0..4 for ids 11xx..15xx; each row holds id and table index
    public final void setEquipped(short id, short charRow){
        // Writes the id and its table index straight into the character's row. It neither takes
        // the item from a slot array nor returns a previously equipped item. An id outside
        // 11xx–15xx keeps an offset of 0 and lands in the first of the five rows.
        int row = (charRow*5);
        switch(id/100){
            case 11 : row += 0; break;
            case 12 : row += 1; break;
            case 13 : row += 2; break;
            case 14 : row += 3; break;
            case 15 : row += 4; break;
            default: break;
        }
        equippedSlots[row][0] = id;
        equippedSlots[row][1] = getIndex(id);
    }
    
    public final void equipFromBag(short[][] slots, short slotIndex, short charIndex){
        //slots refers to slots in the bag, not equipment slots
        if (slots[slotIndex][0] >= 2000) return; //not equipment
        // Same row arithmetic as setEquipped. For example, charIndex 2 with id 1503 gives 1503/100
        // = 15, so the row is 10 + 4 = 14.
        int row = (charIndex*5);
        switch(slots[slotIndex][0]/100){
            case 11 : row += 0; break;
            case 12 : row += 1; break;
            case 13 : row += 2; break;
            case 14 : row += 3; break;
            case 15 : row += 4; break;
            default: break;
        }
        if (equippedSlots[row][0] == 0){ //Equip into an empty slot
            // Column 1 is copied from the slot row rather than looked up again, because insertItem
            // already stored getIndex there.
            equippedSlots[row][0] = slots[slotIndex][0];
            equippedSlots[row][1] = slots[slotIndex][1];
            // consumeItem runs last because it may shift rows up, after which slots[slotIndex]
            // would refer to a different item. It searches by id, so it still finds the right row.
            consumeItem(slots[slotIndex][0], (short)1, slots);
        } else if (equippedSlots[row][0] == slots[slotIndex][0]){ //Same id already equipped
            return;
        } else if (equippedSlots[row][0] != slots[slotIndex][0]){ //Swap for a different item
            // The old item goes back into its category array before the equipped row is
            // overwritten. Reversing these steps would lose its id.
            addItem(equippedSlots[row][0]); //add prev equipped item to bag
            equippedSlots[row][0] = slots[slotIndex][0];
            equippedSlots[row][1] = slots[slotIndex][1];
            consumeItem(slots[slotIndex][0], (short)1, slots);
        }
    }
    
    /**
     * Returns, column by column, the candidate item's equipTable row minus the row of the item the
     * character has equipped in the same category. Column 0 is simply the difference of the two
     * ids. For example, candidate 1102 against equipped 1101 gives diff[1] = 100 − 90 = 10,
     * diff[5] = 12, diff[10] = 380 − 2 = 378 and diff[0] = 1.
     */
    public final short[] diffStats(short[][] slots, short selection, short charIndex){
        short[] diff = {0,0,0,0,0,0,0,0,0,0,0,0,0};
        int row = charIndex*5;
        // A non-equipment selection returns all zeros.
        if (slots[selection][0] >= 2000) return diff;
        // Uses the index cached in column 1 of the slot row, so no table search is needed.
        for (int i = 0; i < diff.length; i++) diff[i] += equipTable[slots[selection][1]][i];
        switch(slots[selection][0]/100){
            case 11 : row += 0; break;
            case 12 : row += 1; break;
            case 13 : row += 2; break;
            case 14 : row += 3; break;
            case 15 : row += 4; break;
            default: break;
        }
        // An empty equipped row holds index 0, so the subtraction then uses row 0 of equipTable
        // (id 1101), not zeros.
        for (int i = 0; i < diff.length; i++) diff[i] -= equipTable[equippedSlots[row][1]][i];
       return diff;
    }
    
    public final short getSlotAttribute(short n){//Returns column 3 of the weapon equipped by character n
        // Row n*5 is character n's first row, where weapon ids 11xx go. When that row is empty,
        // the stored index is 0, so column 3 of 1101 (2000) is returned.
        short equippedIndex = equippedSlots[n*5][1];
        return equipTable[equippedIndex][3];
    }
    
    /**
     * Two passes over the bag: the first counts the matching rows, so the result array can be
     * built at exactly that size, and the second fills it in bag row order. A bag with no match
     * gives a zero-length array, never null. Only ids above 3000 enter the bag, so this reports
     * ids 3001–3399.
     */
    public final short[] getRestoreIds(){
        int count = 0;
        for (int i = 0; i < bagItems.length; i++){
            if (bagItems[i][0] != 0 && bagItems[i][0]/100 < 34) count++; //ids below 3400
        }
        short[] ids = new short[count];
        count = 0;
        for (int i = 0; i < bagItems.length; i++){
            if (bagItems[i][0] != 0 && bagItems[i][0]/100 < 34){
                ids[count] = bagItems[i][0];
                count++;
            }
        }
        return ids;
    }
    
    /**
     * Uses the same two-pass sizing as getRestoreIds.
     */
    public final short[] getQuestItemIds(){
        int count = 0;
        for (int i = 0; i < bagItems.length; i++){
            if (bagItems[i][0] != 0 && bagItems[i][0]/100 > 39) count++; //ids from 4000
        }
        // Entries keep bag row order. For example, a bag holding 4003 and then 4001 yields {4003,
        // 4001}.
        short[] ids = new short[count];
        count = 0;
        for (int i = 0; i < bagItems.length; i++){
            if (bagItems[i][0] != 0 && bagItems[i][0]/100 > 39){
                ids[count] = bagItems[i][0];
                count++;
            }
        }
        return ids;
    }
    
    /**
     * Uses the same two-pass sizing as getRestoreIds.
     */
    public final short[] getCureIds(){
        // 3401/100 = 34 and 3501/100 = 35 both fall in 34–39, so 3501 is reported here and not by
        // getRestoreIds.
        int count = 0;
        for (int i = 0; i < bagItems.length; i++){
            if (bagItems[i][0] != 0 && bagItems[i][0]/100 > 33 && bagItems[i][0]/100 < 40) count++; //ids 3400 to 3999
        }
        short[] ids = new short[count];
        count = 0;
        for (int i = 0; i < bagItems.length; i++){
            if (bagItems[i][0] != 0 && bagItems[i][0]/100 > 33 && bagItems[i][0]/100 < 40){
                ids[count] = bagItems[i][0];
                count++;
            }
        }
        return ids;
    }
    
    /**
     * Unlike getIndex, this returns a bag row position for 3xxx and 4xxx ids, not a
     * consumableTable index. Equipment ids still give an equipTable index. A miss returns 0, which
     * is also a valid row.
     */
    public final short findIndex(short id){
        switch(id/1000){
            case 1 : {for (short i = 0; i < equipTable.length; i++){if (equipTable[i][0] == id) return i;} break;} //Equip
            case 3 : {for (short i = 0; i < bagItems.length; i++){if (bagItems[i][0] == id) return i;} break;} //Consumable
            case 4 : {for (short i = 0; i < bagItems.length; i++){if (bagItems[i][0] == id) return i;} break;} //Consumable
            default: break;
        }
        return 0;
    }
    
    /**
     * Searches bagItems only. Through addItem, equipment ids always go to the category arrays, so
     * for them this reports false even when they are held.
     */
    public final boolean containsItem(short id){
        for (int i = 0; i < bagItems.length; i++){
            if (bagItems[i][0] == id) return true;
        }
        return false;
    }
    
    /**
     * Returns the count of the first bag row holding the id, or 0 when there is none. insertItem
     * keeps one row per id, so that row's count is the whole count, capped at 99.
     */
    public final short getItemCount(short id){
        for (int i = 0; i < bagItems.length; i++){
            if (bagItems[i][0] == id) return bagItems[i][2];
        }
        return 0;
    }
    
}
