/*
 * Keeps image and table data for heroes, monsters, NPCs and miscellaneous sprites in public static
 * fields and fills them on demand from bundled resources. Each set has four fields: an Image read
 * by SoundManager.loadImage from a .gxz resource, a short[] from loadShortTable on the .pdat file,
 * and two short[][] tables, from loadQuadTable on the .fdat file and loadRowTable on the .mdat
 * file. A load method reads all four only while the set's Image field is null, so calls after the
 * first do no work. Where a matching unload method exists, it nulls all four so that the next load
 * reads the files again. Callers read the fields directly, and every field starts null, so a set's
 * load method has to run before its fields are read.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Every field and loader is static, so each set exists once and is shared by every caller: a set
 * loaded by one part of the program is visible to all others, and clearing it clears it for all of
 * them.
 */
public final class ResourceLoader {

	/**
	 * Only getInstance reads or writes this; none of the loaders touch it, since they work on
	 * static fields alone.
	 */
	private static ResourceLoader instance = null;
	//
	// 英雄图象集合
	//
	public static Image leiImage = null;
	/**
	 * Filled by loadShortTable from Lei.pdat. Every Pdat field in this class is a one-dimensional
	 * short table from that same call, while every Fdat and Mdat field is a two-dimensional table
	 * from loadQuadTable and loadRowTable.
	 */
	public static short[] leiPdat;
	/**
	 * Stays null until loadLei runs. The class has no unload method for the three hero sets, so
	 * once read they stay referenced from here unless some other code assigns the public fields.
	 */
	public static short[][] leiFdat;
	public static short[][] leiMdat;
	/**
	 * Checked by loadJing as its only guard; the three Jing tables below are never tested.
	 */
	public static Image jingImage = null;
	public static short[] jingPdat;
	public static short[][] jingFdat;
	public static short[][] jingMdat;
	/**
	 * The last of the three hero sets; it follows the same one-guard, four-load pattern as Lei and
	 * Jing.
	 */
	public static Image lanImage = null;
	public static short[] lanPdat;
	public static short[][] lanFdat;
	public static short[][] lanMdat;
	//
	// 怪物图象集合
	//
	public static Image huaiYuImage = null;
	/**
	 * HuaiYu is the only monster set with a loader but no unload method in this class, so after
	 * its first load it stays resident, unlike the other monster sets.
	 */
	public static short[] huaiYuPdat;
	public static short[][] huaiYuFdat;
	public static short[][] huaiYuMdat;
	/**
	 * From this set through TaoTie, each monster has both a load and an unload method that touch
	 * exactly these four fields.
	 */
	public static Image liSanShanImage = null;
	public static short[] liSanShanPdat;
	public static short[][] liSanShanFdat;
	public static short[][] liSanShanMdat;
	/**
	 * Like every set, the image and its three tables must be cleared together; the loader tests
	 * only the image, so clearing just the tables would leave them null after the next load call.
	 */
	public static Image jiChuanImage = null;
	public static short[] jiChuanPdat;
	public static short[][] jiChuanFdat;
	public static short[][] jiChuanMdat;
	public static Image sheJingImage = null;
	public static short[] sheJingPdat;
	public static short[][] sheJingFdat;
	public static short[][] sheJingMdat;
	public static Image qiangDaoImage = null;
	public static short[] qiangDaoPdat;
	public static short[][] qiangDaoFdat;
	public static short[][] qiangDaoMdat;
	public static Image shaShiGuaiImage = null;
	public static short[] shaShiGuaiPdat;
	public static short[][] shaShiGuaiFdat;
	public static short[][] shaShiGuaiMdat;
	public static Image yuYiMoImage = null;
	public static short[] yuYiMoPdat;
	public static short[][] yuYiMoFdat;
	public static short[][] yuYiMoMdat;
	public static Image guiMenMoRenImage = null;
	public static short[] guiMenMoRenPdat;
	public static short[][] guiMenMoRenFdat;
	public static short[][] guiMenMoRenMdat;
	public static Image youHunShiBingImage = null;
	public static short[] youHunShiBingPdat;
	public static short[][] youHunShiBingFdat;
	public static short[][] youHunShiBingMdat;
	public static Image chongShengGuiHuImage = null;
	public static short[] chongShengGuiHuPdat;
	public static short[][] chongShengGuiHuFdat;
	public static short[][] chongShengGuiHuMdat;
	public static Image yiMoZhanShiImage = null;
	public static short[] yiMoZhanShiPdat;
	public static short[][] yiMoZhanShiFdat;
	public static short[][] yiMoZhanShiMdat;
	public static Image daFengImage = null;
	public static short[] daFengPdat;
	public static short[][] daFengFdat;
	public static short[][] daFengMdat;
	public static Image yiMoGongGongImage = null;
	public static short[] yiMoGongGongPdat;
	public static short[][] yiMoGongGongFdat;
	public static short[][] yiMoGongGongMdat;
	/**
	 * The last monster set; loadTaoTie and unloadTaoTie are its only writers in this class.
	 */
	public static Image taoTieImage = null;
	public static short[] taoTiePdat;
	public static short[][] taoTieFdat;
	public static short[][] taoTieMdat;
	
	//
	// NPC动画图象集合
	//
	public static Image npcYuImage = null;
	/**
	 * Each of the eleven NPC sets has both a load and an unload method, and each reads resources
	 * whose names begin with NPC_.
	 */
	public static short[] npcYuPdat;
	public static short[][] npcYuFdat;
	public static short[][] npcYuMdat;
	public static Image npcRenNanImage = null;
	public static short[] npcRenNanPdat;
	public static short[][] npcRenNanFdat;
	public static short[][] npcRenNanMdat;
	public static Image npcRenNvImage = null;
	public static short[] npcRenNvPdat;
	public static short[][] npcRenNvFdat;
	public static short[][] npcRenNvMdat;
	public static Image npcXhmImage = null;
	public static short[] npcXhmPdat;
	public static short[][] npcXhmFdat;
	public static short[][] npcXhmMdat;
	public static Image npcYanDiImage = null;
	public static short[] npcYanDiPdat;
	public static short[][] npcYanDiFdat;
	public static short[][] npcYanDiMdat;
	public static Image npcEShiImage = null;
	public static short[] npcEShiPdat;
	public static short[][] npcEShiFdat;
	public static short[][] npcEShiMdat;
	public static Image npcRenLaoImage = null;
	public static short[] npcRenLaoPdat;
	public static short[][] npcRenLaoFdat;
	public static short[][] npcRenLaoMdat;
	public static Image npcXianLaoImage = null;
	public static short[] npcXianLaoPdat;
	public static short[][] npcXianLaoFdat;
	public static short[][] npcXianLaoMdat;
	public static Image npcXianNanImage = null;
	public static short[] npcXianNanPdat;
	public static short[][] npcXianNanFdat;
	public static short[][] npcXianNanMdat;
	public static Image npcXianNvImage = null;
	public static short[] npcXianNvPdat;
	public static short[][] npcXianNvFdat;
	public static short[][] npcXianNvMdat;
	/**
	 * The last NPC set; its resource names are written NPC_XSB in upper case, which the loader
	 * must match exactly.
	 */
	public static Image npcXsbImage = null;
	public static short[] npcXsbPdat;
	public static short[][] npcXsbFdat;
	public static short[][] npcXsbMdat;

	//
	// 杂项图象集合
	//
	public static Image shopImage = null;
	/**
	 * Shop and DuBo are the only miscellaneous sets with unload methods. The six sets from spHit
	 * to sp read from /Prodata instead of /roledata and are never cleared here.
	 */
	public static short[] shopPdat;
	public static short[][] shopFdat;
	public static short[][] shopMdat;
	public static Image duBoImage = null;
	public static short[] duBoPdat;
	public static short[][] duBoFdat;
	public static short[][] duBoMdat;
	/**
	 * Loaded from the /Prodata folder; the resource name sp_Hit has an underscore and a capital H
	 * that must match the bundled file.
	 */
	public static Image spHitImage = null;
	public static short[] spHitPdat;
	public static short[][] spHitFdat;
	public static short[][] spHitMdat;
	public static Image spDoorImage = null;
	public static short[] spDoorPdat;
	public static short[][] spDoorFdat;
	public static short[][] spDoorMdat;
	public static Image mouseImage = null;
	public static short[] mousePdat;
	public static short[][] mouseFdat;
	public static short[][] mouseMdat;
	public static Image flowerImage = null;
	public static short[] flowerPdat;
	public static short[][] flowerFdat;
	public static short[][] flowerMdat;
	public static Image mapkouImage = null;
	public static short[] mapkouPdat;
	public static short[][] mapkouFdat;
	public static short[][] mapkouMdat;
	/**
	 * Guards loadSp only. It is separate from spHitImage and spDoorImage, so loading one of these
	 * sets does not load the others.
	 */
	public static Image spImage = null;
	public static short[] spPdat;
	public static short[][] spFdat;
	public static short[][] spMdat;

	/**
	 * Creates the instance on the first call and returns that same object afterwards. Every field
	 * and loader is static, so the instance holds no data, and loading behaves the same whether or
	 * not this has ever been called.
	 */
	public static ResourceLoader getInstance() {
		if (ResourceLoader.instance == null) {
			ResourceLoader.instance = new ResourceLoader();
		}
		return ResourceLoader.instance;
	}

	//
	// 英雄加载
	//
	public static void loadLei() {
		// The Image field is the only guard. Once it is non-null, all four loads are skipped. The
		// image is read first, so if a later call in the block throws, the image is already set
		// and later calls skip the block and leave the remaining tables as they were.
		if (unnamed.ResourceLoader.leiImage == null) {
			// Paths are absolute within the application's resources, and JAR entry names are
			// case-sensitive, so a path must match the bundled file exactly: Lei.gxz will not find
			// lei.gxz.
			unnamed.ResourceLoader.leiImage = SoundManager.loadImage("/roledata/Lei.gxz");
			// Runs only on the first pass through the guard; a second loadLei call never reaches
			// this line while leiImage is set.
			unnamed.ResourceLoader.leiPdat = SoundManager.loadShortTable("/roledata/Lei.pdat");
			unnamed.ResourceLoader.leiFdat = SoundManager.loadQuadTable("/roledata/Lei.fdat");
			unnamed.ResourceLoader.leiMdat = SoundManager.loadRowTable("/roledata/Lei.mdat");
		}
	}

	public static void loadJing() {
		// Calling loadJing twice reads the four files once: the first call sets jingImage, and the
		// second call sees it non-null and returns.
		if (unnamed.ResourceLoader.jingImage == null) {
			unnamed.ResourceLoader.jingImage = SoundManager.loadImage("/roledata/Jing.gxz");
			unnamed.ResourceLoader.jingPdat = SoundManager.loadShortTable("/roledata/Jing.pdat");
			unnamed.ResourceLoader.jingFdat = SoundManager.loadQuadTable("/roledata/Jing.fdat");
			unnamed.ResourceLoader.jingMdat = SoundManager.loadRowTable("/roledata/Jing.mdat");
		}
	}

	public static void loadLan() {
		// Like the other two hero loaders, this has no unload counterpart here, so the guard stays
		// closed after the first successful pass.
		if (unnamed.ResourceLoader.lanImage == null) {
			unnamed.ResourceLoader.lanImage = SoundManager.loadImage("/roledata/Lan.gxz");
			unnamed.ResourceLoader.lanPdat = SoundManager.loadShortTable("/roledata/Lan.pdat");
			unnamed.ResourceLoader.lanFdat = SoundManager.loadQuadTable("/roledata/Lan.fdat");
			unnamed.ResourceLoader.lanMdat = SoundManager.loadRowTable("/roledata/Lan.mdat");
		}
	}

	//
	// 怪物加载卸载
	//
	public static void loadHuaiYu() {
		// Loaded the same way as the other monster sets, but no method in this class nulls
		// huaiYuImage again, so this block runs at most once per set of field values.
		if (unnamed.ResourceLoader.huaiYuImage == null) {
			unnamed.ResourceLoader.huaiYuImage = SoundManager.loadImage("/roledata/HuaiYu.gxz");
			unnamed.ResourceLoader.huaiYuPdat = SoundManager.loadShortTable("/roledata/HuaiYu.pdat");
			unnamed.ResourceLoader.huaiYuFdat = SoundManager.loadQuadTable("/roledata/HuaiYu.fdat");
			unnamed.ResourceLoader.huaiYuMdat = SoundManager.loadRowTable("/roledata/HuaiYu.mdat");
		}
	}

	public static void loadLiSanShan() {
		// Follows the same rule as every loader: the tables are refreshed only while the image is
		// missing.
		if (unnamed.ResourceLoader.liSanShanImage == null) {
			unnamed.ResourceLoader.liSanShanImage = SoundManager.loadImage("/roledata/LiSanShan.gxz");
			unnamed.ResourceLoader.liSanShanPdat = SoundManager.loadShortTable("/roledata/LiSanShan.pdat");
			unnamed.ResourceLoader.liSanShanFdat = SoundManager.loadQuadTable("/roledata/LiSanShan.fdat");
			unnamed.ResourceLoader.liSanShanMdat = SoundManager.loadRowTable("/roledata/LiSanShan.mdat");
		}
	}

	/**
	 * Nulls all four references, which restores the state that loadLiSanShan tests, so the next
	 * load reads every file again. For example, load, load, unload, load performs 4 + 0 + 0 + 4 =
	 * 8 resource reads. Memory is freed only once no other object still refers to the image or
	 * arrays, because this method just drops these fields.
	 */
	public static void unloadLiSanShan() {
		// Clearing the image alone would already make loadLiSanShan read again, since only the
		// image is tested. The tables are cleared as well so that none of the four stays
		// referenced from this class after unloading.
		unnamed.ResourceLoader.liSanShanImage = null;
		unnamed.ResourceLoader.liSanShanPdat = null;
		unnamed.ResourceLoader.liSanShanFdat = null;
		unnamed.ResourceLoader.liSanShanMdat = null;
	}

	public static void loadJiChuan() {
		// Skips the reads while jiChuanImage is set, even if the caller expects fresh data;
		// reloading needs unloadJiChuan first.
		if (unnamed.ResourceLoader.jiChuanImage == null) {
			unnamed.ResourceLoader.jiChuanImage = SoundManager.loadImage("/roledata/JiChuan.gxz");
			unnamed.ResourceLoader.jiChuanPdat = SoundManager.loadShortTable("/roledata/JiChuan.pdat");
			unnamed.ResourceLoader.jiChuanFdat = SoundManager.loadQuadTable("/roledata/JiChuan.fdat");
			unnamed.ResourceLoader.jiChuanMdat = SoundManager.loadRowTable("/roledata/JiChuan.mdat");
		}
	}

	/**
	 * Calling this on a set that was never loaded just writes null over null, and a later
	 * loadJiChuan proceeds normally.
	 */
	public static void unloadJiChuan() {
		unnamed.ResourceLoader.jiChuanImage = null;
		unnamed.ResourceLoader.jiChuanPdat = null;
		unnamed.ResourceLoader.jiChuanFdat = null;
		unnamed.ResourceLoader.jiChuanMdat = null;
	}

	public static void loadSheJing() {
		// A call to unloadSheJing between two calls to this method is what makes the second call
		// read the files again.
		if (unnamed.ResourceLoader.sheJingImage == null) {
			unnamed.ResourceLoader.sheJingImage = SoundManager.loadImage("/roledata/SheJing.gxz");
			unnamed.ResourceLoader.sheJingPdat = SoundManager.loadShortTable("/roledata/SheJing.pdat");
			unnamed.ResourceLoader.sheJingFdat = SoundManager.loadQuadTable("/roledata/SheJing.fdat");
			unnamed.ResourceLoader.sheJingMdat = SoundManager.loadRowTable("/roledata/SheJing.mdat");
		}
	}

	/**
	 * After this returns, any code that reads sheJingPdat, sheJingFdat or sheJingMdat directly,
	 * without calling loadSheJing first, gets null.
	 */
	public static void unloadSheJing() {
		unnamed.ResourceLoader.sheJingImage = null;
		unnamed.ResourceLoader.sheJingPdat = null;
		unnamed.ResourceLoader.sheJingFdat = null;
		unnamed.ResourceLoader.sheJingMdat = null;
	}

	public static void loadQiangDao() {
		// Same guard, same order: the image first, then the pdat, fdat and mdat tables.
		if (unnamed.ResourceLoader.qiangDaoImage == null) {
			unnamed.ResourceLoader.qiangDaoImage = SoundManager.loadImage("/roledata/QiangDao.gxz");
			unnamed.ResourceLoader.qiangDaoPdat = SoundManager.loadShortTable("/roledata/QiangDao.pdat");
			unnamed.ResourceLoader.qiangDaoFdat = SoundManager.loadQuadTable("/roledata/QiangDao.fdat");
			unnamed.ResourceLoader.qiangDaoMdat = SoundManager.loadRowTable("/roledata/QiangDao.mdat");
		}
	}

	/**
	 * Nulls in the same order the loader fills, so all four fields end up null together.
	 */
	public static void unloadQiangDao() {
		unnamed.ResourceLoader.qiangDaoImage = null;
		unnamed.ResourceLoader.qiangDaoPdat = null;
		unnamed.ResourceLoader.qiangDaoFdat = null;
		unnamed.ResourceLoader.qiangDaoMdat = null;
	}

	public static void loadShaShiGuai() {
		// The four paths share the base name ShaShiGuai and differ only in extension; renaming one
		// bundled file needs the matching string here changed too.
		if (unnamed.ResourceLoader.shaShiGuaiImage == null) {
			unnamed.ResourceLoader.shaShiGuaiImage = SoundManager.loadImage("/roledata/ShaShiGuai.gxz");
			unnamed.ResourceLoader.shaShiGuaiPdat = SoundManager.loadShortTable("/roledata/ShaShiGuai.pdat");
			unnamed.ResourceLoader.shaShiGuaiFdat = SoundManager.loadQuadTable("/roledata/ShaShiGuai.fdat");
			unnamed.ResourceLoader.shaShiGuaiMdat = SoundManager.loadRowTable("/roledata/ShaShiGuai.mdat");
		}
	}

	/**
	 * Pairs with loadShaShiGuai. Nothing here counts users, so one caller unloading removes the
	 * set for every other caller as well.
	 */
	public static void unloadShaShiGuai() {
		unnamed.ResourceLoader.shaShiGuaiImage = null;
		unnamed.ResourceLoader.shaShiGuaiPdat = null;
		unnamed.ResourceLoader.shaShiGuaiFdat = null;
		unnamed.ResourceLoader.shaShiGuaiMdat = null;
	}

	public static void loadYuYiMo() {
		// If yuYiMoImage is still null after this block, the next call repeats all four reads,
		// because the guard looks only at that field.
		if (unnamed.ResourceLoader.yuYiMoImage == null) {
			unnamed.ResourceLoader.yuYiMoImage = SoundManager.loadImage("/roledata/YuYiMo.gxz");
			unnamed.ResourceLoader.yuYiMoPdat = SoundManager.loadShortTable("/roledata/YuYiMo.pdat");
			unnamed.ResourceLoader.yuYiMoFdat = SoundManager.loadQuadTable("/roledata/YuYiMo.fdat");
			unnamed.ResourceLoader.yuYiMoMdat = SoundManager.loadRowTable("/roledata/YuYiMo.mdat");
		}
	}

	/**
	 * Drops the references only; an Image or array that a caller copied into its own variable
	 * stays usable after this.
	 */
	public static void unloadYuYiMo() {
		unnamed.ResourceLoader.yuYiMoImage = null;
		unnamed.ResourceLoader.yuYiMoPdat = null;
		unnamed.ResourceLoader.yuYiMoFdat = null;
		unnamed.ResourceLoader.yuYiMoMdat = null;
	}

	public static void loadGuiMenMoRen() {
		// Reads GuiMenMoRen.gxz and its three tables only while guiMenMoRenImage is null.
		if (unnamed.ResourceLoader.guiMenMoRenImage == null) {
			unnamed.ResourceLoader.guiMenMoRenImage = SoundManager.loadImage("/roledata/GuiMenMoRen.gxz");
			unnamed.ResourceLoader.guiMenMoRenPdat = SoundManager.loadShortTable("/roledata/GuiMenMoRen.pdat");
			unnamed.ResourceLoader.guiMenMoRenFdat = SoundManager.loadQuadTable("/roledata/GuiMenMoRen.fdat");
			unnamed.ResourceLoader.guiMenMoRenMdat = SoundManager.loadRowTable("/roledata/GuiMenMoRen.mdat");
		}
	}

	/**
	 * After this, the next loadGuiMenMoRen performs all four reads again.
	 */
	public static void unloadGuiMenMoRen() {
		unnamed.ResourceLoader.guiMenMoRenImage = null;
		unnamed.ResourceLoader.guiMenMoRenPdat = null;
		unnamed.ResourceLoader.guiMenMoRenFdat = null;
		unnamed.ResourceLoader.guiMenMoRenMdat = null;
	}

	public static void loadYouHunShiBing() {
		// The longest base name in the monster group; as with the others, the string must match
		// the bundled file's case exactly.
		if (unnamed.ResourceLoader.youHunShiBingImage == null) {
			unnamed.ResourceLoader.youHunShiBingImage = SoundManager.loadImage("/roledata/YouHunShiBing.gxz");
			unnamed.ResourceLoader.youHunShiBingPdat = SoundManager.loadShortTable("/roledata/YouHunShiBing.pdat");
			unnamed.ResourceLoader.youHunShiBingFdat = SoundManager.loadQuadTable("/roledata/YouHunShiBing.fdat");
			unnamed.ResourceLoader.youHunShiBingMdat = SoundManager.loadRowTable("/roledata/YouHunShiBing.mdat");
		}
	}

	/**
	 * Setting all four to null leaves this set exactly as it was before its first load.
	 */
	public static void unloadYouHunShiBing() {
		unnamed.ResourceLoader.youHunShiBingImage = null;
		unnamed.ResourceLoader.youHunShiBingPdat = null;
		unnamed.ResourceLoader.youHunShiBingFdat = null;
		unnamed.ResourceLoader.youHunShiBingMdat = null;
	}

	public static void loadChongShengGuiHu() {
		// Skipped entirely while chongShengGuiHuImage holds an image.
		if (unnamed.ResourceLoader.chongShengGuiHuImage == null) {
			unnamed.ResourceLoader.chongShengGuiHuImage = SoundManager.loadImage("/roledata/ChongShengGuiHu.gxz");
			unnamed.ResourceLoader.chongShengGuiHuPdat = SoundManager.loadShortTable("/roledata/ChongShengGuiHu.pdat");
			unnamed.ResourceLoader.chongShengGuiHuFdat = SoundManager.loadQuadTable("/roledata/ChongShengGuiHu.fdat");
			unnamed.ResourceLoader.chongShengGuiHuMdat = SoundManager.loadRowTable("/roledata/ChongShengGuiHu.mdat");
		}
	}

	/**
	 * Clears the four ChongShengGuiHu fields and no other set's.
	 */
	public static void unloadChongShengGuiHu() {
		unnamed.ResourceLoader.chongShengGuiHuImage = null;
		unnamed.ResourceLoader.chongShengGuiHuPdat = null;
		unnamed.ResourceLoader.chongShengGuiHuFdat = null;
		unnamed.ResourceLoader.chongShengGuiHuMdat = null;
	}

	public static void loadYiMoZhanShi() {
		// Reads the YiMoZhanShi files, which are a different set from YiMoGongGong despite the
		// shared prefix.
		if (unnamed.ResourceLoader.yiMoZhanShiImage == null) {
			unnamed.ResourceLoader.yiMoZhanShiImage = SoundManager.loadImage("/roledata/YiMoZhanShi.gxz");
			unnamed.ResourceLoader.yiMoZhanShiPdat = SoundManager.loadShortTable("/roledata/YiMoZhanShi.pdat");
			unnamed.ResourceLoader.yiMoZhanShiFdat = SoundManager.loadQuadTable("/roledata/YiMoZhanShi.fdat");
			unnamed.ResourceLoader.yiMoZhanShiMdat = SoundManager.loadRowTable("/roledata/YiMoZhanShi.mdat");
		}
	}

	/**
	 * Touches only the YiMoZhanShi fields; the YiMoGongGong set is loaded and unloaded by its own
	 * pair of methods.
	 */
	public static void unloadYiMoZhanShi() {
		unnamed.ResourceLoader.yiMoZhanShiImage = null;
		unnamed.ResourceLoader.yiMoZhanShiPdat = null;
		unnamed.ResourceLoader.yiMoZhanShiFdat = null;
		unnamed.ResourceLoader.yiMoZhanShiMdat = null;
	}

	public static void loadDaFeng() {
		// Reads four resources on the first call; later calls are no-ops until unloadDaFeng runs.
		if (unnamed.ResourceLoader.daFengImage == null) {
			unnamed.ResourceLoader.daFengImage = SoundManager.loadImage("/roledata/DaFeng.gxz");
			unnamed.ResourceLoader.daFengPdat = SoundManager.loadShortTable("/roledata/DaFeng.pdat");
			unnamed.ResourceLoader.daFengFdat = SoundManager.loadQuadTable("/roledata/DaFeng.fdat");
			unnamed.ResourceLoader.daFengMdat = SoundManager.loadRowTable("/roledata/DaFeng.mdat");
		}
	}

	/**
	 * Pairs with loadDaFeng; the next load after this one reads the files again.
	 */
	public static void unloadDaFeng() {
		unnamed.ResourceLoader.daFengImage = null;
		unnamed.ResourceLoader.daFengPdat = null;
		unnamed.ResourceLoader.daFengFdat = null;
		unnamed.ResourceLoader.daFengMdat = null;
	}

	public static void loadYiMoGongGong() {
		// Guarded by yiMoGongGongImage alone, independent of the YiMoZhanShi guard.
		if (unnamed.ResourceLoader.yiMoGongGongImage == null) {
			unnamed.ResourceLoader.yiMoGongGongImage = SoundManager.loadImage("/roledata/YiMoGongGong.gxz");
			unnamed.ResourceLoader.yiMoGongGongPdat = SoundManager.loadShortTable("/roledata/YiMoGongGong.pdat");
			unnamed.ResourceLoader.yiMoGongGongFdat = SoundManager.loadQuadTable("/roledata/YiMoGongGong.fdat");
			unnamed.ResourceLoader.yiMoGongGongMdat = SoundManager.loadRowTable("/roledata/YiMoGongGong.mdat");
		}
	}

	/**
	 * Nulls all four YiMoGongGong fields together.
	 */
	public static void unloadYiMoGongGong() {
		unnamed.ResourceLoader.yiMoGongGongImage = null;
		unnamed.ResourceLoader.yiMoGongGongPdat = null;
		unnamed.ResourceLoader.yiMoGongGongFdat = null;
		unnamed.ResourceLoader.yiMoGongGongMdat = null;
	}

	public static void loadTaoTie() {
		// The last monster loader; it uses the same guard and order as the rest.
		if (unnamed.ResourceLoader.taoTieImage == null) {
			unnamed.ResourceLoader.taoTieImage = SoundManager.loadImage("/roledata/TaoTie.gxz");
			unnamed.ResourceLoader.taoTiePdat = SoundManager.loadShortTable("/roledata/TaoTie.pdat");
			unnamed.ResourceLoader.taoTieFdat = SoundManager.loadQuadTable("/roledata/TaoTie.fdat");
			unnamed.ResourceLoader.taoTieMdat = SoundManager.loadRowTable("/roledata/TaoTie.mdat");
		}
	}

	/**
	 * After this, the TaoTie fields are null again until loadTaoTie runs.
	 */
	public static void unloadTaoTie() {
		unnamed.ResourceLoader.taoTieImage = null;
		unnamed.ResourceLoader.taoTiePdat = null;
		unnamed.ResourceLoader.taoTieFdat = null;
		unnamed.ResourceLoader.taoTieMdat = null;
	}

	//
	// NPC图象加载卸载
	//
	public static void loadNpcYu() {
		// The NPC loaders share the monster pattern exactly: one guard on the image, followed by
		// four reads.
		if (unnamed.ResourceLoader.npcYuImage == null) {
			// The file name is written NPC_YU in upper case, while most NPC files use mixed case
			// such as NPC_RenNan. Each string must match its bundled file exactly.
			unnamed.ResourceLoader.npcYuImage = SoundManager.loadImage("/roledata/NPC_YU.gxz");
			unnamed.ResourceLoader.npcYuPdat = SoundManager.loadShortTable("/roledata/NPC_YU.pdat");
			unnamed.ResourceLoader.npcYuFdat = SoundManager.loadQuadTable("/roledata/NPC_YU.fdat");
			unnamed.ResourceLoader.npcYuMdat = SoundManager.loadRowTable("/roledata/NPC_YU.mdat");
		}
	}

	/**
	 * Resets the NPC_YU set so that the next loadNpcYu reads it again.
	 */
	public static void unloadNpcYu() {
		unnamed.ResourceLoader.npcYuImage = null;
		unnamed.ResourceLoader.npcYuPdat = null;
		unnamed.ResourceLoader.npcYuFdat = null;
		unnamed.ResourceLoader.npcYuMdat = null;
	}

	public static void loadNpcRenNan() {
		// Reads the NPC_RenNan files, which are a separate set from NPC_RenNv with their own
		// fields and guard.
		if (unnamed.ResourceLoader.npcRenNanImage == null) {
			unnamed.ResourceLoader.npcRenNanImage = SoundManager.loadImage("/roledata/NPC_RenNan.gxz");
			unnamed.ResourceLoader.npcRenNanPdat = SoundManager.loadShortTable("/roledata/NPC_RenNan.pdat");
			unnamed.ResourceLoader.npcRenNanFdat = SoundManager.loadQuadTable("/roledata/NPC_RenNan.fdat");
			unnamed.ResourceLoader.npcRenNanMdat = SoundManager.loadRowTable("/roledata/NPC_RenNan.mdat");
		}
	}

	/**
	 * Clears only the RenNan fields; the RenNv set is unaffected.
	 */
	public static void unloadNpcRenNan() {
		unnamed.ResourceLoader.npcRenNanImage = null;
		unnamed.ResourceLoader.npcRenNanPdat = null;
		unnamed.ResourceLoader.npcRenNanFdat = null;
		unnamed.ResourceLoader.npcRenNanMdat = null;
	}

	public static void loadNpcRenNv() {
		// Guarded by npcRenNvImage alone.
		if (unnamed.ResourceLoader.npcRenNvImage == null) {
			unnamed.ResourceLoader.npcRenNvImage = SoundManager.loadImage("/roledata/NPC_RenNv.gxz");
			unnamed.ResourceLoader.npcRenNvPdat = SoundManager.loadShortTable("/roledata/NPC_RenNv.pdat");
			unnamed.ResourceLoader.npcRenNvFdat = SoundManager.loadQuadTable("/roledata/NPC_RenNv.fdat");
			unnamed.ResourceLoader.npcRenNvMdat = SoundManager.loadRowTable("/roledata/NPC_RenNv.mdat");
		}
	}

	/**
	 * Nulls all four RenNv fields so that the next load reads them again.
	 */
	public static void unloadNpcRenNv() {
		unnamed.ResourceLoader.npcRenNvImage = null;
		unnamed.ResourceLoader.npcRenNvPdat = null;
		unnamed.ResourceLoader.npcRenNvFdat = null;
		unnamed.ResourceLoader.npcRenNvMdat = null;
	}

	public static void loadNpcXhm() {
		// Another upper-case resource name, NPC_XHM, which must match the bundled file.
		if (unnamed.ResourceLoader.npcXhmImage == null) {
			unnamed.ResourceLoader.npcXhmImage = SoundManager.loadImage("/roledata/NPC_XHM.gxz");
			unnamed.ResourceLoader.npcXhmPdat = SoundManager.loadShortTable("/roledata/NPC_XHM.pdat");
			unnamed.ResourceLoader.npcXhmFdat = SoundManager.loadQuadTable("/roledata/NPC_XHM.fdat");
			unnamed.ResourceLoader.npcXhmMdat = SoundManager.loadRowTable("/roledata/NPC_XHM.mdat");
		}
	}

	/**
	 * After this, npcXhmImage is null, and loadNpcXhm will read all four files again.
	 */
	public static void unloadNpcXhm() {
		unnamed.ResourceLoader.npcXhmImage = null;
		unnamed.ResourceLoader.npcXhmPdat = null;
		unnamed.ResourceLoader.npcXhmFdat = null;
		unnamed.ResourceLoader.npcXhmMdat = null;
	}

	public static void loadNpcYanDi() {
		// Reads NPC_YanDi's four resources on the first call only.
		if (unnamed.ResourceLoader.npcYanDiImage == null) {
			unnamed.ResourceLoader.npcYanDiImage = SoundManager.loadImage("/roledata/NPC_YanDi.gxz");
			unnamed.ResourceLoader.npcYanDiPdat = SoundManager.loadShortTable("/roledata/NPC_YanDi.pdat");
			unnamed.ResourceLoader.npcYanDiFdat = SoundManager.loadQuadTable("/roledata/NPC_YanDi.fdat");
			unnamed.ResourceLoader.npcYanDiMdat = SoundManager.loadRowTable("/roledata/NPC_YanDi.mdat");
		}
	}

	/**
	 * Pairs with loadNpcYanDi.
	 */
	public static void unloadNpcYanDi() {
		unnamed.ResourceLoader.npcYanDiImage = null;
		unnamed.ResourceLoader.npcYanDiPdat = null;
		unnamed.ResourceLoader.npcYanDiFdat = null;
		unnamed.ResourceLoader.npcYanDiMdat = null;
	}

	public static void loadNpcEShi() {
		// The resource name NPC_EShi keeps its capital S; the field names use npcEShi to match.
		if (unnamed.ResourceLoader.npcEShiImage == null) {
			unnamed.ResourceLoader.npcEShiImage = SoundManager.loadImage("/roledata/NPC_EShi.gxz");
			unnamed.ResourceLoader.npcEShiPdat = SoundManager.loadShortTable("/roledata/NPC_EShi.pdat");
			unnamed.ResourceLoader.npcEShiFdat = SoundManager.loadQuadTable("/roledata/NPC_EShi.fdat");
			unnamed.ResourceLoader.npcEShiMdat = SoundManager.loadRowTable("/roledata/NPC_EShi.mdat");
		}
	}

	/**
	 * Resets the EShi set to its initial null state.
	 */
	public static void unloadNpcEShi() {
		unnamed.ResourceLoader.npcEShiImage = null;
		unnamed.ResourceLoader.npcEShiPdat = null;
		unnamed.ResourceLoader.npcEShiFdat = null;
		unnamed.ResourceLoader.npcEShiMdat = null;
	}

	public static void loadNpcRenLao() {
		// Loads the NPC_RenLao set, which is distinct from the NPC_XianLao set further down.
		if (unnamed.ResourceLoader.npcRenLaoImage == null) {
			unnamed.ResourceLoader.npcRenLaoImage = SoundManager.loadImage("/roledata/NPC_RenLao.gxz");
			unnamed.ResourceLoader.npcRenLaoPdat = SoundManager.loadShortTable("/roledata/NPC_RenLao.pdat");
			unnamed.ResourceLoader.npcRenLaoFdat = SoundManager.loadQuadTable("/roledata/NPC_RenLao.fdat");
			unnamed.ResourceLoader.npcRenLaoMdat = SoundManager.loadRowTable("/roledata/NPC_RenLao.mdat");
		}
	}

	/**
	 * Clears the RenLao fields only.
	 */
	public static void unloadNpcRenLao() {
		unnamed.ResourceLoader.npcRenLaoImage = null;
		unnamed.ResourceLoader.npcRenLaoPdat = null;
		unnamed.ResourceLoader.npcRenLaoFdat = null;
		unnamed.ResourceLoader.npcRenLaoMdat = null;
	}

	public static void loadNpcXianLao() {
		// Guarded by npcXianLaoImage; the RenLao guard does not affect it.
		if (unnamed.ResourceLoader.npcXianLaoImage == null) {
			unnamed.ResourceLoader.npcXianLaoImage = SoundManager.loadImage("/roledata/NPC_XianLao.gxz");
			unnamed.ResourceLoader.npcXianLaoPdat = SoundManager.loadShortTable("/roledata/NPC_XianLao.pdat");
			unnamed.ResourceLoader.npcXianLaoFdat = SoundManager.loadQuadTable("/roledata/NPC_XianLao.fdat");
			unnamed.ResourceLoader.npcXianLaoMdat = SoundManager.loadRowTable("/roledata/NPC_XianLao.mdat");
		}
	}

	/**
	 * Nulls all four XianLao fields together.
	 */
	public static void unloadNpcXianLao() {
		unnamed.ResourceLoader.npcXianLaoImage = null;
		unnamed.ResourceLoader.npcXianLaoPdat = null;
		unnamed.ResourceLoader.npcXianLaoFdat = null;
		unnamed.ResourceLoader.npcXianLaoMdat = null;
	}

	public static void loadNpcXianNan() {
		// Reads NPC_XianNan's image and tables once per load cycle.
		if (unnamed.ResourceLoader.npcXianNanImage == null) {
			unnamed.ResourceLoader.npcXianNanImage = SoundManager.loadImage("/roledata/NPC_XianNan.gxz");
			unnamed.ResourceLoader.npcXianNanPdat = SoundManager.loadShortTable("/roledata/NPC_XianNan.pdat");
			unnamed.ResourceLoader.npcXianNanFdat = SoundManager.loadQuadTable("/roledata/NPC_XianNan.fdat");
			unnamed.ResourceLoader.npcXianNanMdat = SoundManager.loadRowTable("/roledata/NPC_XianNan.mdat");
		}
	}

	/**
	 * Makes the next loadNpcXianNan read the files again.
	 */
	public static void unloadNpcXianNan() {
		unnamed.ResourceLoader.npcXianNanImage = null;
		unnamed.ResourceLoader.npcXianNanPdat = null;
		unnamed.ResourceLoader.npcXianNanFdat = null;
		unnamed.ResourceLoader.npcXianNanMdat = null;
	}

	public static void loadNpcXianNv() {
		// Same pattern as the other NPC loaders, using the NPC_XianNv resources.
		if (unnamed.ResourceLoader.npcXianNvImage == null) {
			unnamed.ResourceLoader.npcXianNvImage = SoundManager.loadImage("/roledata/NPC_XianNv.gxz");
			unnamed.ResourceLoader.npcXianNvPdat = SoundManager.loadShortTable("/roledata/NPC_XianNv.pdat");
			unnamed.ResourceLoader.npcXianNvFdat = SoundManager.loadQuadTable("/roledata/NPC_XianNv.fdat");
			unnamed.ResourceLoader.npcXianNvMdat = SoundManager.loadRowTable("/roledata/NPC_XianNv.mdat");
		}
	}

	/**
	 * Resets the XianNv set.
	 */
	public static void unloadNpcXianNv() {
		unnamed.ResourceLoader.npcXianNvImage = null;
		unnamed.ResourceLoader.npcXianNvPdat = null;
		unnamed.ResourceLoader.npcXianNvFdat = null;
		unnamed.ResourceLoader.npcXianNvMdat = null;
	}

	public static void loadNpcXsb() {
		// Reads the upper-case NPC_XSB resources once.
		if (unnamed.ResourceLoader.npcXsbImage == null) {
			unnamed.ResourceLoader.npcXsbImage = SoundManager.loadImage("/roledata/NPC_XSB.gxz");
			unnamed.ResourceLoader.npcXsbPdat = SoundManager.loadShortTable("/roledata/NPC_XSB.pdat");
			unnamed.ResourceLoader.npcXsbFdat = SoundManager.loadQuadTable("/roledata/NPC_XSB.fdat");
			unnamed.ResourceLoader.npcXsbMdat = SoundManager.loadRowTable("/roledata/NPC_XSB.mdat");
		}
	}

	/**
	 * The last NPC unload; it clears only the Xsb fields.
	 */
	public static void unloadNpcXsb() {
		unnamed.ResourceLoader.npcXsbImage = null;
		unnamed.ResourceLoader.npcXsbPdat = null;
		unnamed.ResourceLoader.npcXsbFdat = null;
		unnamed.ResourceLoader.npcXsbMdat = null;
	}

	//
	// 杂项加载卸载
	//
	public static void loadShop() {
		// Shop is one of two miscellaneous sets read from /roledata and paired with an unload
		// method.
		if (unnamed.ResourceLoader.shopImage == null) {
			unnamed.ResourceLoader.shopImage = SoundManager.loadImage("/roledata/Shop.gxz");
			unnamed.ResourceLoader.shopPdat = SoundManager.loadShortTable("/roledata/Shop.pdat");
			unnamed.ResourceLoader.shopFdat = SoundManager.loadQuadTable("/roledata/Shop.fdat");
			unnamed.ResourceLoader.shopMdat = SoundManager.loadRowTable("/roledata/Shop.mdat");
		}
	}

	/**
	 * After this, shopImage is null, so a later loadShop reads all four Shop files again.
	 */
	public static void unloadShop() {
		unnamed.ResourceLoader.shopImage = null;
		unnamed.ResourceLoader.shopPdat = null;
		unnamed.ResourceLoader.shopFdat = null;
		unnamed.ResourceLoader.shopMdat = null;
	}

	public static void loadDuBo() {
		// Reads the DuBo set from /roledata, using the same guard as Shop.
		if (unnamed.ResourceLoader.duBoImage == null) {
			unnamed.ResourceLoader.duBoImage = SoundManager.loadImage("/roledata/DuBo.gxz");
			unnamed.ResourceLoader.duBoPdat = SoundManager.loadShortTable("/roledata/DuBo.pdat");
			unnamed.ResourceLoader.duBoFdat = SoundManager.loadQuadTable("/roledata/DuBo.fdat");
			unnamed.ResourceLoader.duBoMdat = SoundManager.loadRowTable("/roledata/DuBo.mdat");
		}
	}

	/**
	 * The last unload method in the class; the /Prodata sets that follow have none.
	 */
	public static void unloadDuBo() {
		unnamed.ResourceLoader.duBoImage = null;
		unnamed.ResourceLoader.duBoPdat = null;
		unnamed.ResourceLoader.duBoFdat = null;
		unnamed.ResourceLoader.duBoMdat = null;
	}

	public static void loadSpHit() {
		if (unnamed.ResourceLoader.spHitImage == null) {
			// From here on, paths use the /Prodata folder, whose capital P is part of the resource
			// name.
			unnamed.ResourceLoader.spHitImage = SoundManager.loadImage("/Prodata/sp_Hit.gxz");
			unnamed.ResourceLoader.spHitPdat = SoundManager.loadShortTable("/Prodata/sp_Hit.pdat");
			unnamed.ResourceLoader.spHitFdat = SoundManager.loadQuadTable("/Prodata/sp_Hit.fdat");
			unnamed.ResourceLoader.spHitMdat = SoundManager.loadRowTable("/Prodata/sp_Hit.mdat");
		}
	}

	public static void loadSpDoor() {
		// The sp_Door set has its own guard, separate from sp_Hit and sp.
		if (unnamed.ResourceLoader.spDoorImage == null) {
			unnamed.ResourceLoader.spDoorImage = SoundManager.loadImage("/Prodata/sp_Door.gxz");
			unnamed.ResourceLoader.spDoorPdat = SoundManager.loadShortTable("/Prodata/sp_Door.pdat");
			unnamed.ResourceLoader.spDoorFdat = SoundManager.loadQuadTable("/Prodata/sp_Door.fdat");
			unnamed.ResourceLoader.spDoorMdat = SoundManager.loadRowTable("/Prodata/sp_Door.mdat");
		}
	}

	public static void loadMouse() {
		// The resource file names in this and the next two loaders are all lower case: mouse,
		// flower and mapkou.
		if (unnamed.ResourceLoader.mouseImage == null) {
			unnamed.ResourceLoader.mouseImage = SoundManager.loadImage("/Prodata/mouse.gxz");
			unnamed.ResourceLoader.mousePdat = SoundManager.loadShortTable("/Prodata/mouse.pdat");
			unnamed.ResourceLoader.mouseFdat = SoundManager.loadQuadTable("/Prodata/mouse.fdat");
			unnamed.ResourceLoader.mouseMdat = SoundManager.loadRowTable("/Prodata/mouse.mdat");
		}
	}

	public static void loadFlower() {
		// Loaded once and kept, since no method here clears the flower fields.
		if (unnamed.ResourceLoader.flowerImage == null) {
			unnamed.ResourceLoader.flowerImage = SoundManager.loadImage("/Prodata/flower.gxz");
			unnamed.ResourceLoader.flowerPdat = SoundManager.loadShortTable("/Prodata/flower.pdat");
			unnamed.ResourceLoader.flowerFdat = SoundManager.loadQuadTable("/Prodata/flower.fdat");
			unnamed.ResourceLoader.flowerMdat = SoundManager.loadRowTable("/Prodata/flower.mdat");
		}
	}

	public static void loadMapkou() {
		// Reads mapkou's image and three tables while mapkouImage is null.
		if (unnamed.ResourceLoader.mapkouImage == null) {
			unnamed.ResourceLoader.mapkouImage = SoundManager.loadImage("/Prodata/mapkou.gxz");
			unnamed.ResourceLoader.mapkouPdat = SoundManager.loadShortTable("/Prodata/mapkou.pdat");
			unnamed.ResourceLoader.mapkouFdat = SoundManager.loadQuadTable("/Prodata/mapkou.fdat");
			unnamed.ResourceLoader.mapkouMdat = SoundManager.loadRowTable("/Prodata/mapkou.mdat");
		}
	}

	public static void loadSp() {
		// Reads the plain sp files, not sp_Hit or sp_Door; once loaded, they stay until something
		// outside this class assigns the fields.
		if (unnamed.ResourceLoader.spImage == null) {
			unnamed.ResourceLoader.spImage = SoundManager.loadImage("/Prodata/sp.gxz");
			unnamed.ResourceLoader.spPdat = SoundManager.loadShortTable("/Prodata/sp.pdat");
			unnamed.ResourceLoader.spFdat = SoundManager.loadQuadTable("/Prodata/sp.fdat");
			unnamed.ResourceLoader.spMdat = SoundManager.loadRowTable("/Prodata/sp.mdat");
		}
	}
}
