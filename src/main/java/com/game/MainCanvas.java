/*
 * Front-end screens: intro logo, main menu, help, about, sound settings, exit confirmation and the
 * closing screen, all chosen by the shared state byte. paint draws the screen for the current
 * state, and handleKey moves selectedIndex, scrollOffset and state in response to keys. The
 * constructor loads images and texts through initResources. Starting or continuing a game hands
 * control to GameCanvas and GameState, then releaseResources drops most menu images.
 */
package com.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public final class MainCanvas extends Canvas  {

	private Image [] coverImages;
	private Image [] zCoverImages;
    private Image []   logoImages;
	/**
	 * Screen selector read by paint and written by handleKey: 0 intro, 1 menu, 2 help, 3 about, 4
	 * sound settings, 6 exit confirmation, 7 closing screen; 5 draws logo art and has its own key
	 * handling.
	 */
	public byte state;
	/**
	 * Wrap-around bound for selectedIndex, and it must equal menuItems.length (7); initResources
	 * sets it again.
	 */
	private static byte    menuCount = 7;
	/**
	 * Index into menuItems, kept in 0..menuCount-1 by the wrap checks in handleKey.
	 */
	private byte selectedIndex;
    /**
     * Page number for the help and about text, where each page shifts the lines up by 153 px, the
     * clip height; it is reset to 0 when those screens close.
     */
    private int scrollOffset;
    public static String keyHelpText = "方向键上下左右,数字键(2,4,6,8)控制人物移动,OK键,5键开启对话";
	private String infoText;
	/**
	 * Sound on/off label drawn in state 4, set on entering settings and again on each toggle.
	 */
	private String statusText = "";

	/**
	 * Wrapped lines shared by the help and about screens, rebuilt each time one of them is opened
	 * from the menu.
	 */
	private String[] helpLines;
	private Image logoImage;

	private Image[] uuuImages;
	/**
	 * Delays the intro logo: the first paint in state 0 only moves this from 0 to 1, so the logo
	 * appears from the next paint on.
	 */
	private byte introStep = 0;
	// 菜单项字符串
	private String[] menuItems = { "开始游戏", "继续游戏", "更多游戏", "游戏设置",
			"游戏关于", "游戏帮助", "退出游戏" };

	public MainCanvas() {
		initResources();
	}

	// 绘制GUI
	public final void paint(Graphics g) {
		switch (state) {

		// 欢迎画面
		case 0:
			switch (introStep){
			case 0:
				introStep+=1;
				break;
			case 1:
				g.drawImage(logoImage , 0, 0, 0);
				g.setColor(0xffffff);
				GameUtils.drawTextLowered(g, "按任意键继续", (GameState.screenWidth >> 1), GameState.screenHeight - 10,
						Graphics.HCENTER | Graphics.BOTTOM);
				break;
			}
			break;

		// 主菜单
		case 1:
			// 填充黑色背景
			g.setColor(0x000000);
			g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);

			// 绘制菜单
			paintMenu(g);
			break;
		// 帮助
		case 2:
			g.setColor(0x000000);
			g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
			g.setColor(0xffffff);
			GameUtils.drawTextLowered(g, "帮助", GameState.screenWidth / 2, 0, Graphics.TOP
					| Graphics.HCENTER);
			g.setColor(0xffffff);

			// 绘制帮助信息文字描述
			g.setClip(10, 18, 165, 153);
			for (int i = 0; i < helpLines.length; i++)
				GameUtils.drawTextLowered(g, helpLines[i], 20, 30 + (i * 17) - (scrollOffset * 153), Graphics.BOTTOM
                        | Graphics.LEFT);
			// The clip is restored to the full screen so the soft-key labels below are not cut
			// off.
			g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

			g.setColor(0xffffff);
			GameUtils.drawText(g, "返回", GameState.screenWidth , GameState.screenHeight-6,
					Graphics.RIGHT | Graphics.VCENTER);
			GameUtils.drawText(g, "确定", 0, GameState.screenHeight-6,
					Graphics.LEFT | Graphics.VCENTER);

			break;
		// 关于
		case 3:
        	g.setColor(0x000000);
			g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
			g.setColor(0xffffff);
			GameUtils.drawTextLowered(g, "关于", GameState.screenWidth / 2, 0, Graphics.TOP
					| Graphics.HCENTER);
			g.setClip(10, 18, 165, 153);
			for (int i = 0; i < helpLines.length; i++)
				GameUtils.drawTextLowered(g, helpLines[i], 20, 30 + (i * 17) - (scrollOffset * 153), Graphics.BOTTOM
                        | Graphics.LEFT);
			g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
			
			GameUtils.drawText(g, "返回", GameState.screenWidth , GameState.screenHeight-6,
					Graphics.RIGHT | Graphics.VCENTER);
			GameUtils.drawText(g, "确定", 0, GameState.screenHeight-6,
					Graphics.LEFT | Graphics.VCENTER);
			break;
		// 声音设置
		case 4:
        	g.setColor(0x000000);
			g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
			g.setColor(0xffffff);
			GameUtils.drawTextLowered(g, "设置", GameState.screenWidth / 2, 0, Graphics.TOP
					| Graphics.HCENTER);
			
			g.setColor(0xffffff);

			GameUtils.drawText(g, "返回", GameState.screenWidth , GameState.screenHeight-6,
					Graphics.RIGHT | Graphics.VCENTER);
			
			GameUtils.drawText(g, "确定", 0, GameState.screenHeight-6,
					Graphics.LEFT | Graphics.VCENTER);

			// The x value centres the text by hand from its smallFont width, because the anchor is
			// LEFT rather than HCENTER.
			GameUtils.drawTextLowered(g, statusText,
					(GameState.screenWidth - GameState.smallFont.stringWidth(statusText)) >> 1, GameState.screenHeight / 2, Graphics.LEFT
							| Graphics.BOTTOM);
			break;
		case 5:
			g.setColor(0x000000);
			g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
			// Logo image 4 is centred, with images 1 and 0 in the bottom corners; state 7 uses
			// images 3 and 2 in the corners instead.
			g.drawImage(logoImages[4], (GameState.screenWidth >> 1), (GameState.screenHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(logoImages[1], 0, GameState.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(logoImages[0], GameState.screenWidth, GameState.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		// 退出确认
		case 6:
			g.setColor(0x000000);
			g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
			g.setColor(0xffffff);
			g.drawString("是否退出游戏？", (GameState.screenWidth >> 1), (GameState.screenHeight >> 1), Graphics.HCENTER | Graphics.TOP);
			g.drawImage(logoImages[1], 0, GameState.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(logoImages[0], GameState.screenWidth, GameState.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 7:
			g.setColor(0x000000);
			g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
			g.drawImage(logoImages[4], GameState.screenWidth >> 1, GameState.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(logoImages[3], 0, GameState.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(logoImages[2], GameState.screenWidth, GameState.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		default:
			break;
		}
	}

	// 绘制菜单字符串
	private void paintMenu(Graphics g) {

		g.setColor(0x000000);
		g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);

		// 绘制多行字符串
		for (int i = 0; i < menuItems.length; i++) {
			// 选中的菜单项字符串为红色
			if (i == selectedIndex) {
				g.setColor(0xff4040);
			}

			else   {
                // Item 2 gets its own colour only when not selected; the selection colour above
                // takes precedence.
                if(i == 2){
                    g.setColor(0xa650);
				}else{
					g.setColor(0xffffff);
				}
                
			}
			// Items are spaced 14 px apart from y = 52, so the seventh item (i = 6) is at y = 136.
			GameUtils.drawText(g, menuItems[i], GameState.screenWidth / 2, 52 + (i * 14), Graphics.TOP
					| Graphics.HCENTER);
		}

	}

	/** 处理游戏的按键输入 */
	public final void handleKey(int key) {
		// Negative key codes are handled alongside the number keys: -1 and -3 act with 2 and 4, -2
		// and -4 with 8 and 6, and -5 with 5.
		switch (state) {		
		// Any key leaves the intro for the main menu.
		case 0:
			// 进入主菜单
			introStep++;
			state = 1;
			break;
		case 1:
			switch (key) {
			case -7:
				state = 1;
				break;

			case -1:
			case Canvas.KEY_NUM2:

				// From item 0 this gives -1, which wraps to menuCount-1 = 6.
				--selectedIndex;

				// 越过顶端回到尾部
				if (selectedIndex < 0)
					selectedIndex = (byte) (menuCount - 1);

				break;

			case -3:
			case Canvas.KEY_NUM4:

				--selectedIndex;

				// 越过顶端回到尾部
				if (selectedIndex < 0)
					selectedIndex = (byte) (menuCount - 1);

				break;

			case -2:
			case Canvas.KEY_NUM8:

				// From item 6 this gives 7, which is past menuCount-1 and wraps to 0.
				++selectedIndex;

				// 越过尾部回到顶端
				if (selectedIndex > menuCount - 1)
					selectedIndex = 0;

				break;

			case -4:
			case Canvas.KEY_NUM6:

				++selectedIndex;

				// 越过尾部回到顶端
				if (selectedIndex > menuCount - 1)
					selectedIndex = 0;

				break;

				/** 点击选择某项菜单项，进入新的窗口界面 */
			case -5:
			case Canvas.KEY_NUM5:

				switch (selectedIndex) {
				// 开始游戏
				case 0:

                    // Music stops and GameState is initialised before gameplay is entered, and
                    // only then are the menu images released.
                    GameCanvas.musicPlayer.stop();
					GameState.init();
					GameCanvas.enterGameplay();
                    releaseResources();
					break;
				
				case 1:
					// 用户有存档时才能进入读档
                    if(GameMenu.hasSave(GameState.recordStore , GameState.storeName))  {
                        GameCanvas.loadingSave = true;
                        GameState.startGame();
                        releaseResources();
                    }
					break;

                case 2:

					GameCanvas.openPlatformUrl();
					break;
				// 游戏设置
				case 3:
					// 读出当前设置音乐播放设置项(开、关)
					if (MusicPlayer.musicOn == 1)
						statusText = "声音：开 ";
					else
						statusText = "声音：关 ";
					
					state = 4;
					break;
				case 4:
					// 设置关于窗口帮助信息
					helpLines = GameUtils.wrapTextByLayout(infoText,120);
					state = 3;
					break;
				// 游戏帮助
				case 5:
					// 设置窗口帮助信息
					helpLines = GameUtils.wrapTextByLayout(keyHelpText,120);
					state = 2;

					break;

				// 退出游戏
				case 6:
					
					state = 6;
					
					
					break;

				}

				break;

			}

			break;

		case 2:

			switch (key) {
			/** 按下'返回'键返回主菜单 */
			case -7:
			case -6:

				// Resetting the page means the next help or about screen starts at the top.
				state = 1;
				scrollOffset = 0;
				break;

			// Down is accepted but leaves the page unchanged, while up moves back one page and
			// stops at 0.
			case -2:
			case Canvas.KEY_NUM8:

				break;

			case -1:
			case Canvas.KEY_NUM2:

				if (scrollOffset > 0)
					scrollOffset--;
				break;

			}

			break;
		case 3:
			switch (key) {
			
			case -7:
			case -6:
				state = 1;
				scrollOffset = 0;
				break;

			default:
				break;
			}
			break;
		case 4:
			switch (key) {
			case -7:
				state = 1;
				break;

			case -6:
			case -5:
			case Canvas.KEY_NUM5:

				// 设置音乐开关
				if (MusicPlayer.musicOn == 1) {

					MusicPlayer.musicOn = 0;
					// 立刻停止播放音乐
					GameCanvas.musicPlayer.stop();
					statusText = "声音：关";


				} else {

					MusicPlayer.musicOn = 1;
                    statusText = "声音：开";

                    GameCanvas.musicPlayer.play(0);

                }

				break;

			}

			break;
		case 5:

			switch(key) {
			case -7:
				state = 1;
				break;

			case -6:
			case -5:
			case Canvas.KEY_NUM5:
                GameCanvas.openPlatformUrl();
				break;
			}

			break;
		case 6:
		
			switch(key) {
			case -7:
				state = 1;
				break;

			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				// Confirming exit does not quit yet: state 7 quits on -7 and opens the platform
				// URL on the other keys.
				state = 7;
				break;
			}
			
			break;
		case 7:
			
			switch(key) {
			case -7:
				try {
					GameCanvas.exitGame(true);
				} catch (MIDletStateChangeException e) {
					e.printStackTrace();
				}
				break;

			case -6:
			case -5:
			case Canvas.KEY_NUM5:
                GameCanvas.openPlatformUrl();
				break;
			}
			
			break;
			
			
		}
	}

    /**
     * Runs from the constructor: it resets state to 0, loads pslogo and a_0..a_4 for the screens
     * drawn here, and loads the cover, uuu and z image sets. The initial selection moves to
     * "continue" when a save exists.
     */
    private void initResources() {

        menuCount = 7;

		// 游戏关于信息
		infoText =  "内容提供:示例游戏有限公司N示例发行代理发行N客服联系人:张三N电话:0000000000Nemail: support@mail.example" +
                "N";

		// 设置初始状态,显示主屏幕
		state = 0;

        coverImages = new Image[1];
        zCoverImages = new Image[8];
		uuuImages = new Image[3];

        logoImage = GameUtils.loadImage("/logo/pslogo.png");
		logoImages = new Image[5];
		for (int i = 0; i < logoImages.length; i++) {
			logoImages[i] = GameUtils.loadImage("/logo/a_"+i+".png");
		}

		// Highlights item 1 first when a save exists, so the player can continue with a single key
		// press.
		if (GameMenu.hasSave(GameState.recordStore, GameState.storeName))
			selectedIndex = 1;

		for (int i = 0; i < coverImages.length; i++) {
			coverImages[i] = GameUtils.loadImage("/cover/m_"+i+".png");
		}
		for (int i = 0; i < uuuImages.length; i++) {
			uuuImages[i] = GameUtils.loadImage("/cover/uuu"+i+".png");
		}
		
		for (int i = 0; i < zCoverImages.length; i++) {
			zCoverImages[i] = GameUtils.loadImage("/cover/z"+i+".png");
		}
	  
    }
	/**
	 * Drops the cover, uuu and z images, helpLines and logoImage once play starts, then requests
	 * garbage collection; logoImages stays loaded.
	 */
	private void releaseResources() {
		if (coverImages != null) {
			for (int i = 0; i < coverImages.length; i++) {
				coverImages[i] = null;
			}
		}

		coverImages = null;
		
		if (zCoverImages != null) {
			for (int i = 0; i < zCoverImages.length; i++) {
				zCoverImages[i] = null;
			}
		}
	
		zCoverImages = null;

		if (uuuImages != null) {
			for (int i = 0; i < uuuImages.length; i++) {
				uuuImages[i] = null;
			}
		}
		uuuImages = null;
		helpLines = null;
		logoImage = null;
        System.gc();
	}

}
