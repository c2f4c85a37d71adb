/*
 * A map layer for a treasure box, drawn either from a two-frame image (mode 0) or from a Cloud
 * animation (mode 1), together with the static box table read from /bin/treasureBox.txt. state2
 * picks the image frame or the animation; in mode 1, animation 2 plays once and settles on 1.
 * getFrame and update give the box's rectangle in either mode, and indexOfItem maps an item id to
 * a table row, loading the table on first use.
 */
package com.renrelix.game;

import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;

public class TreasureBox extends Layer{
	/**
	 * These are parallel per-row tables: the one-dimensional ones grow row by row, and the rest
	 * are sized by loadBoxData and filled by index.
	 */
	static short[] ids,itemIds;static byte[] types;
	static short[][] sizes;static byte[] values,rates;
	static short[] keys;static short[][][] itemTables,lootTables;
	static byte[][] dropChances;
	static short[][][] extraTables;static byte[][] extraChances;
	static int[][] counts;
	public short x;
	public byte state2;
	public short frame3;
	public short[][] hitBoxes;
	public short[][] bounds;
	public byte[] flags;
	public short[][] collisions;
	public byte direction;
	public Cloud animation;
	private short[] baseRect;
	private short[] openRect;
	private Bitmap2 image2;
	private byte mode;
	/**
	 * Mode 1 takes its width and height from indexes 2 and 3 of the animation's frame sizes.
	 */
	public TreasureBox(Cloud spr){
		mode=1;
		animation=spr;
		if(animation!=null)baseRect=animation.getFrameSizes();
		frameWidth=baseRect[2];frameHeight=baseRect[3];
	}
	/**
	 * The image holds two frames side by side. For a 32x16 image the frame is 16x16, baseRect is
	 * {-8,-16,16,16} (the whole frame above the anchor) and openRect is {-8,-8,16,8} (its lower
	 * half).
	 */
	public TreasureBox(Bitmap2 image){
		image2=image;
		frameWidth=(short)(image.getWidth()/2);frameHeight=(short)(image.getHeight());
		baseRect=new short[]{(short)(-frameWidth/2),(short)(-frameHeight),frameWidth,frameHeight};
		openRect=new short[]{(short)(-frameWidth/2),(short)(-frameHeight/2),frameWidth,(short)(frameHeight/2)};
	}
	/**
	 * A fixed 16x16 box with no image, so paint draws nothing for it in mode 0.
	 */
	public TreasureBox(int x,int y){
		frameWidth=16;frameHeight=16;
		baseRect=new short[]{(short)(-frameWidth/2),(short)(-frameHeight),frameWidth,frameHeight};
		openRect=new short[]{(short)(-frameWidth/2),(short)(-frameHeight/2),frameWidth,(short)(frameHeight/2)};
	}
	@Override
	public final void paint(Graphics g){
		if(visible){
			if(mode==0){
				if(image2!=null){ResourceUtil.drawTile(g,image2,frameWidth,frameHeight,state2,posX,posY,33,0);}
			}
			else if(mode==1){
				if(state2==0||state2==1){
					animation.setAnimation(state2);animation.paint(g);
					if(GameCanvas.instance.frameCounter%2==0)animation.nextFrame(true);
				}
				else if(state2==2){
					// 打开动画播完后停在状态1
					animation.setAnimation(state2);animation.paint(g);
					if(animation.getFrame()<animation.getCurrentFrameCount()-1){
						if(GameCanvas.instance.frameCounter%2==0)animation.nextFrame(false);
					}
					else state2=1;
				}
			}
		}
	}

	@Override
	public final short[] getFrameSizes(){
		return baseRect;
	}

	@Override
	public final short[] getFrame(int i){
		// In mode 0 the rectangle is openRect moved to the box position. At posX 100 and posY 200
		// with a 16x16 frame, this gives {92,192,16,8}.
		if(mode==0)return new short[]{(short)(posX+openRect[0]),(short)(posY+openRect[1]),openRect[2],openRect[3]};
		else if(mode==1&&animation!=null){animation.posX=posX;animation.posY=posY;return animation.getLayerRects(0,i);}
		return null;
	}

	@Override
	public final void update(Graphics g){
		if(mode==0)g.fillRect(posX+openRect[0],posY+openRect[1],openRect[2],openRect[3]);
		else if(mode==1&&animation!=null)animation.update(g);
	}
	/**
	 * 根据物品id查找宝箱索引，找不到时返回-1
	 */
	public static short indexOfItem(short itemId){
		// Returns the first matching row, or -1.
		short idx=-1;
		if(itemIds==null)loadBoxData();
		for(byte i=0;i<itemIds.length;i++){
			if(itemIds[i]==itemId){idx=i;break;}
		}
		return idx;
	}
	/**
	 * 读取宝箱数据
	 */
	public static void loadBoxData(){
		// The table is read only once; a non-null ids marks it as loaded.
		if(ids==null){
			String[][] boxData=ResourceUtil.readStringTable(ResourceUtil.loadTextAuto("/bin/treasureBox.txt"),"box:","end",null,"\t");
			// The optional per-row tables are sized here and filled by index. A row whose column
			// is "0" or missing keeps null there, or 0 in keys.
			if(boxData!=null){
				int boxCount=boxData.length;
				keys=new short[boxCount];
				itemTables=new short[boxCount][][];
				lootTables=new short[boxCount][][];
				dropChances=new byte[boxCount][];
				extraTables=new short[boxCount][][];
				extraChances=new byte[boxCount][];
				counts=new int[boxCount][];
			}
			for(short i=0;boxData!=null&&i<boxData.length;i++){
				ids=ResourceUtil.appendShort(ids,ResourceUtil.parseShort(boxData[i][0]));
				itemIds=ResourceUtil.appendShort(itemIds,ResourceUtil.parseShort(boxData[i][1]));
				types=ResourceUtil.appendByte(types,ResourceUtil.parseByte(boxData[i][2]));
				sizes=ResourceUtil.appendShortRow(sizes,ResourceUtil.getShortArrayValue(boxData[i][3],","));
				values=ResourceUtil.appendByte(values,ResourceUtil.parseByte(boxData[i][4]));
				rates=ResourceUtil.appendByte(rates,ResourceUtil.parseByte(boxData[i][5]));
				if(!boxData[i][6].equals("0"))keys[i]=ResourceUtil.parseShort(boxData[i][6]);
				if(!boxData[i][7].equals("0")) {
					itemTables[i]=HudRenderer.parseShortRows(boxData[i][7],"|",",");
				}
				if(!boxData[i][8].equals("0"))lootTables[i]=HudRenderer.parseShortRows(boxData[i][8],"|",",");
				// 字段不存在时不赋值
				if(boxData[i].length>10&&!boxData[i][10].equals("0"))dropChances[i]=ResourceUtil.getByteArrayValue(boxData[i][10],",");
				if(boxData[i].length>11&&!boxData[i][11].equals("0"))extraTables[i]=HudRenderer.parseShortRows(boxData[i][11],"|",",");
				if(boxData[i].length>12&&!boxData[i][12].equals("0"))extraChances[i]=ResourceUtil.getByteArrayValue(boxData[i][12],",");
				if(boxData[i].length>13&&!boxData[i][13].equals("0"))counts[i]=ResourceUtil.getIntArrayValue(boxData[i][13],",");
			}
		}
	}
}
