import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable {

    private static Graphics bufferGraphics = null;
    private static byte[] byteBuffer;
    static byte[] state = new byte[48];    // state[0], state[1] = X 坐标, Y 坐标
    							   // state[11] = 界面状态
    							   // state[12] = 状态
    static long[] bitFlags = new long[1];
    private static String[] messages;
    private static byte[] byteData;

    /** 游戏帮助：帮助菜单、各模式说明与道具介绍，以及翻页按键处理 */
    private void drawHelpScreen(Graphics g) {
        try {
			// Setup runs only while state[12] is 0; setting it to 1 keeps it from running again on
			// later frames.
			if (state[12] == 0) {
				state[12] = 1;
				state[13] = 0;
				state[15] = 0;
				setSoftKeyLabels("选择","返回");
				resetSound();
			}
			// Half of the gap between 40 and state[6] lifts each title onto its 40 pixel row, e.g.
			// state[6] = 16 gives tHeight 24 and corr 12.
			int tHeight = 40-state[6];
			int corr = tHeight/2;

			g.setColor(0x000000);
			g.fillRect(state[0], state[1], 240, 240);
			g.setColor(0xFFFFFF);

			if (state[13] == 0) {
				g.setColor(0xFF0000);
				drawCentered(g, state[0], state[1]+40-corr, "游戏帮助");
				// 高亮当前选中的菜单项
				g.setColor(0x52AD00);
				// Each menu row is 40 pixels tall starting at y + 60, so cursor 2 highlights y +
				// 140 to y + 180.
				g.fillRect(state[0], state[1]+60+40*state[15], 240, 40);
				g.setColor(0xFFFFFF);

				drawCentered(g, state[0], state[1]+60+40-corr, "游戏方法");
				drawCentered(g, state[0], state[1]+60+80-corr, "旅行模式");
				drawCentered(g, state[0], state[1]+60+120-corr, "热血模式");
				drawCentered(g, state[0], state[1]+60+160-corr, "道具介绍");

				if (isFlagSet(1)==1) {
					// Clearing every key flag makes one press move the cursor exactly once.
					bitFlags[0] = 0;
					state[15]--;
					// The cursor wraps between 0 and 3, matching the four menu entries drawn
					// below.
					if (state[15]<0) {
						state[15]=3;
					}
					pressKey(9);
				}
				else if (isFlagSet(6)==1) {
					bitFlags[0] = 0;
					state[15]++;
					if (state[15]>3) {
						state[15]=0;
					}
					pressKey(9);
				}
			}
			else { 
				if (state[13] == 1) {
					if (state[15]==0) {

						drawCentered(g, state[0], state[1]+8+32, "击中气球会分裂为");
						drawCentered(g, state[0], state[1]+8+64, "二个。再次击中还");
						drawCentered(g, state[0], state[1]+8+96, "会再分裂。直到变");
						drawCentered(g, state[0], state[1]+8+128, "成最小的气球再击");
						drawCentered(g, state[0], state[1]+8+160, "中将会消失。将画");
						drawCentered(g, state[0], state[1]+8+192, "面中所有的气球消");
						drawCentered(g, state[0], state[1]+8+224, "除即过关！！");

					}																	 
				}	
				else if (state[13] == 2) {
					drawCentered(g, state[0], state[1]+40-corr, "\u2190                    \u2192");
	
					if (state[15]==0) {
						drawCentered(g, state[0], state[1]+40+4+32, "透过上下左右键在");
						drawCentered(g, state[0], state[1]+40+4+64, "地图上选择一个关");
						drawCentered(g, state[0], state[1]+40+4+96, "卡并且开始游戏。");
						drawCentered(g, state[0], state[1]+40+4+128, "");
						drawCentered(g, state[0], state[1]+40+4+160, "");						
					}
					else if (state[15]==1) {
						// Centers a block state[7] * 19 wide in 240 pixels, then indents by
						// state[7] * 6; with state[7] = 12, tmp is 6 and x is state[0] + 78.
						int tmp = (240-state[7]*19)/2;	
						g.drawString("左键：下个区域",state[0]+tmp+state[7]*6,state[1]+40+4+64, Graphics.LEFT|Graphics.BOTTOM);
						g.drawString("右键：上个区域",state[0]+tmp+state[7]*6,state[1]+40+4+96, Graphics.LEFT|Graphics.BOTTOM);
						g.drawString("上键：加一关",state[0]+tmp+state[7]*6,state[1]+40+4+128, Graphics.LEFT|Graphics.BOTTOM);
						g.drawString("下键：减一关",state[0]+tmp+state[7]*6,state[1]+40+4+160, Graphics.LEFT|Graphics.BOTTOM);
       					g.setColor(0xFFFF00);						
						drawCentered(g, state[0], state[1]+40+4+32, "地图画面操作方法");
					}
					else if (state[15]==2) {
						drawCentered(g, state[0], state[1]+40+4+32, "当您过关飞船会自");
						drawCentered(g, state[0], state[1]+40+4+64, "动开往下个区域。");
						drawCentered(g, state[0], state[1]+40+4+96, "您也可自行将飞船");
						drawCentered(g, state[0], state[1]+40+4+128, "开往已清除的关卡");
						drawCentered(g, state[0], state[1]+40+4+160, "并开始游戏，但得");
						drawCentered(g, state[0], state[1]+40+4+192, "分将会清零计算。");
					}
					g.setColor(0xFF0000);
					drawCentered(g, state[0], state[1]+40-corr, "旅行模式");
				}
				else if (state[13] == 3) {
					drawCentered(g, state[0], state[1]+40-corr, "\u2190                    \u2192");
	
					if (state[15]==0) {
						drawCentered(g, state[0], state[1]+40+4+32, "气球会接连不断的");
						drawCentered(g, state[0], state[1]+40+4+64, "自上方落下。在本");
						drawCentered(g, state[0], state[1]+40+4+96, "模式中您所得到的");
						drawCentered(g, state[0], state[1]+40+4+128, "最高分将会记录在");
						drawCentered(g, state[0], state[1]+40+4+160, "排行榜中。");
					}
					else if (state[15]==1) {	
						drawCentered(g, state[0], state[1]+40+4+32, "在过关画面时游戏");
						drawCentered(g, state[0], state[1]+40+4+64, "可以暂时中断。您");
						drawCentered(g, state[0], state[1]+40+4+96, "可以在主菜单中选");
						drawCentered(g, state[0], state[1]+40+4+128, "择“继续游戏”选项");
						drawCentered(g, state[0], state[1]+40+4+160, "继续中断前的游戏");
						drawCentered(g, state[0], state[1]+40+4+192, "进度。");

					}
					else if (state[15]==2) {	
						drawCentered(g, state[0], state[1]+40+4+32, "游戏被中断后，除");
						drawCentered(g, state[0], state[1]+40+4+64, "了“继续游戏”之外");
						drawCentered(g, state[0], state[1]+40+4+96, "您也可选择“重新");
						drawCentered(g, state[0], state[1]+40+4+128, "开始”选项，之前");
						drawCentered(g, state[0], state[1]+40+4+160, "的记录将清除，游");
						drawCentered(g, state[0], state[1]+40+4+192, "戏会重新开始。");
					}
					g.setColor(0xFF0000);					
					drawCentered(g, state[0], state[1]+40-corr, "热血模式");					
				}
				else if (state[13] == 4) {
					int str = 0;
					drawCentered(g, state[0], state[1]+40-corr, "\u2190                    \u2192");
    				g.setColor(0xFF0000);
					// Items 0 to 6 are shown as NO.1 to NO.7; index 7 is the closing page and
					// shows "?".
					if (state[15]<7) {
						drawCentered(g, state[0], state[1]+40-corr, "道具NO."+(state[15]+1));
					}
					else {
						drawCentered(g, state[0], state[1]+40-corr, "道具NO.?");						
					}
					g.setColor(0xFFFF00);
					if (state[15]==0) { 
						drawCentered(g, state[0], state[1]+76-corr, "巴尔干炮");
    					g.setColor(0xFFFFFF);
						drawCentered(g, state[0], state[1]+76+32, "可进行连射的枪，");
						drawCentered(g, state[0], state[1]+76+64, "好好利用它的话可");
						drawCentered(g, state[0], state[1]+76+96, "从气球下方一口气");
						drawCentered(g, state[0], state[1]+76+128, "将它们全部消除！");
						str = 96;	
					}
					else if (state[15]==1) { 
						drawCentered(g, state[0], state[1]+76-corr, "双重绳枪");
    					g.setColor(0xFFFFFF);
						drawCentered(g, state[0], state[1]+76+32, "可二连发的绳枪，");
						drawCentered(g, state[0], state[1]+76+64, "简单上手又可以有");
						drawCentered(g, state[0], state[1]+76+96, "效攻击的武器。控");
						drawCentered(g, state[0], state[1]+76+128, "制好节奏击发。");
						str = 97;	
					}
					else if (state[15]==2) { 
						drawCentered(g, state[0], state[1]+76-corr, "强力绳枪");
    					g.setColor(0xFFFFFF);
						drawCentered(g, state[0], state[1]+76+32, "可固定在墙上的绳");
						drawCentered(g, state[0], state[1]+76+64, "枪，在狭窄的场所");
						drawCentered(g, state[0], state[1]+76+96, "也十分的好用。插");
						drawCentered(g, state[0], state[1]+76+128, "入墙后只要连按发");
						drawCentered(g, state[0], state[1]+76+160, "射键可加快消失。");		
						str = 98;	
					}				
					else if (state[15]==3) { 
						drawCentered(g, state[0], state[1]+76-corr, "防护罩");
    					g.setColor(0xFFFFFF);
						drawCentered(g, state[0], state[1]+76+32, "保护主角的防护罩");
						drawCentered(g, state[0], state[1]+76+64, "可承受气球一次的");
						drawCentered(g, state[0], state[1]+76+96, "伤害。闪躲时就不");
						drawCentered(g, state[0], state[1]+76+128, "必害怕慌乱！");	
						str = 100;	
					}
					else if (state[15]==4) { 
						drawCentered(g, state[0], state[1]+76-corr, "炸弹");					
    					g.setColor(0xFFFFFF);
						drawCentered(g, state[0], state[1]+76+32, "将气球引爆的炸弹");
						drawCentered(g, state[0], state[1]+76+64, "获得后所有的气球");
						drawCentered(g, state[0], state[1]+76+96, "一口气完全分裂。");
						drawCentered(g, state[0], state[1]+76+128, "获得高分好机会！");
						str = 103;	
					}	
					else if (state[15]==5) { 
						drawCentered(g, state[0], state[1]+76-corr, "沙漏");
    					g.setColor(0xFFFFFF);
						drawCentered(g, state[0], state[1]+76+32, "可让气球在一定的");
						drawCentered(g, state[0], state[1]+76+64, "时间内速度变慢。");
						drawCentered(g, state[0], state[1]+76+96, "利用变慢的时机将");
						drawCentered(g, state[0], state[1]+76+128, "气球击破！");
						str = 101;	
					}					
					else if (state[15]==6) { 
						drawCentered(g, state[0], state[1]+76-corr, "时钟");
    					g.setColor(0xFFFFFF);
						drawCentered(g, state[0], state[1]+76+32, "将时间暂停的时钟");
						drawCentered(g, state[0], state[1]+76+64, "暂停期间不会被气");
						drawCentered(g, state[0], state[1]+76+96, "球击中。利用这时");
						drawCentered(g, state[0], state[1]+76+128, "一口气消除它们！");
						str = 102;	
					}	
					else if (state[15]== 7) { 
    					g.setColor(0xFFFFFF);
						drawCentered(g, state[0], state[1]+76+32, "还有其它各式各样");
						drawCentered(g, state[0], state[1]+76+64, "的道具隐藏在游戏");
						drawCentered(g, state[0], state[1]+76+96, "中，等待您自行发");
						drawCentered(g, state[0], state[1]+76+128, "现哦！");
					}	

					// str stays 0 for the closing page, so drawClipped is called only for the
					// seven items.
					if (str!=0) {
						int len = getWidth();
						drawClipped(4,16,16,len-32,12,str);
					}				
				}
			}

			if (state[13] == 0) {
				// With state[3] set on the menu, state[19] decides where to go: 0 leaves help for
				// screen 2, and state[12] is cleared so the next screen runs its own setup.
				if (state[3] == 1) {
					if (state[19] == 0) {
						state[12] = 0;
						state[11] = 2;
						return;
					}
					// Any other state[19] value becomes the page number for screen 7, and
					// state[19] is then left at 1.
					state[4] = 1;
    	    		state[12] = 4;
					state[13] = state[19];
					state[19] = 1;
					state[11] = 7;
					setSoftKeyLabels("选择","继续");
					return;
				}
				else if (isFlagSet(8)==1 || state[2]==1) {
					state[2] = 0;
					bitFlags[0] = 0;
					if (state[15]==0) {
						state[13] = 1;	
					}
					else if (state[15]==1) {
						state[13] = 2;					
					}
					else if (state[15]==2) {
						state[13] = 3;					
					}
					else if (state[15]==3) {
						state[13] = 4;					
					}
					state[15] = 0;					
					setSoftKeyLabels("","返回");
					pressKey(6);
					return;		
				}
			}
			else {	
				if (state[3] == 1) {
					// Leaving a sub-page puts the menu cursor back on the entry that opened it,
					// since entries 0 to 3 open pages 1 to 4.
					state[15] = (byte)(state[13]-1);
					state[13] = 0;
					setSoftKeyLabels("选择","返回");
					return;
				}
				else if (isFlagSet(5)==1 || isFlagSet(8)==1) {
					bitFlags[0] = 0;
					state[15]++;	
					// Last sub-page index per page: page 1 has only 0, pages 2 and 3 go to 2, page
					// 4 goes to 7; stepping past the last one wraps to 0.
					if ((state[13]==1&&state[15]>0)||(state[13]==2&&state[15]>=3)||(state[13]==3&&state[15]>=3)||(state[13]==4&&state[15]>=8)) {
						state[15] = 0;		
					}
					// Page 1 has a single sub-page, so it skips pressKey(9) and the early return.
					if (state[13]!=1) { 
						pressKey(9);
						return;
					}
				}
				else if (isFlagSet(2)==1) {
					bitFlags[0] = 0;
					state[15]--;		
					// Stepping back below 0 wraps to the last sub-page, the same limits that line
					// 273 uses going forward.
					if (state[15]<0) {
						if (state[13]==1) {
							state[15]=0;
						}
						else if (state[13]==2) {
							state[15]=2;
						}
						else if (state[13]==3) {
							state[15]=2;
						}
						else if (state[13]==4) {
							state[15]=7;
						}
					}				
					if (state[13]!=1) { 
						pressKey(9);
					}
				}
			}
		}
		catch (Exception e) {
		}
    }
}
