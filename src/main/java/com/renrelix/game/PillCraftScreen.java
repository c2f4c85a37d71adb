/*
 * Runs a four-state alchemy screen: a list of craftable pills, a quantity chooser, the ingredient
 * list of the selected pill, and a confirm step. Recipe tables are read once from /bin/pill.txt
 * into static parallel arrays indexed by file row. open builds the pill list; onKey moves between
 * states and crafts; paint redraws and recomputes highlightColor, which onKey reads to decide
 * whether crafting may begin. selectedPill is a recipe row found by item id, quantity scales every
 * material amount, and buildIngredientList is rerun whenever either changes.
 */
package com.renrelix.game;

import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;

public class PillCraftScreen{
  /**状态，0：丹药列表，1：选择数量，2：药材列表，3：确认*/
  private byte state;
  /**背景*/
  private Bitmap2 panelImage;
  /**
   * Holds two frames stacked vertically: paint shows frame 0 in the confirm state and frame 1
   * otherwise.
   */
  private Bitmap2 pointerImage;
  /**丹药列表*/
  private PagedMenu pillList;
  /**药材列表*/
  private PagedMenu ingredientList;
  /**
   * recipeIds, itemIds, pillLevels, requiredExps and expGains are parallel by row of pill.txt. A
   * null recipeIds means the table has not been read yet.
   */
  private static short[] recipeIds;
  private static short[] itemIds;
  /**
   * Per row, each entry is {material id, amount for one pill}, as read by hasEnoughMaterials,
   * buildIngredientList and the crafting step.
   */
  private static short[][][] recipeMaterials;
  private static byte[] pillLevels;
  /**
   * Index 0 is the alchemy experience needed to craft the pill; index 1 is the limit below which
   * crafting still adds experience.
   */
  private static short[][] requiredExps;//炼制经验
  private static byte[] expGains;//经验值
  private short selectedPill=0;
  /**
   * Written only by paint: 0x48201 when alchemyExp meets the requirement, 0xc61818 when it does
   * not. Before the first paint it is 0, so the confirm key in state 0 does nothing.
   */
  private int highlightColor;
  /**
   * Holds the pill cursor while it is set to -1 during states 1 to 3; the right soft key puts it
   * back.
   */
  private short savedCursor=-1;

	private short listX=0,listY=0,listWidth=0,buttonY=0,marginY=0;
	private byte quantity=1;
	private String[] wrappedLines;
	/**
	 * Rebuilt lazily by paint when null; it is nulled whenever the selected pill changes, so the
	 * description is wrapped again.
	 */
	private TextFlowPanel textPanel;
	/**
	 * 读取丹药数据
	 */
	private static void update(){
		// The read runs only while recipeIds is null. Because the arrays grow one element per row,
		// a missing or empty table leaves recipeIds null and the file is tried again on the next
		// call.
		try{
			if(recipeIds==null){
				String[][] pillData=ResourceUtil.readStringTable(ResourceUtil.loadTextAuto("/bin/pill.txt"),"pill:","end",null,"\t");
				// recipeMaterials is sized up front because it is filled by index, while the other
				// arrays are appended to.
				if (pillData != null) recipeMaterials=new short[pillData.length][][];
				for(int i=0;pillData!=null&&i<pillData.length;i++){
					recipeIds=ResourceUtil.appendShort(recipeIds,ResourceUtil.parseShort(pillData[i][0]));
					itemIds=ResourceUtil.appendShort(itemIds,ResourceUtil.parseShort(pillData[i][1]));
					recipeMaterials[i]=ResourceUtil.parseShortRows(pillData[i][2],"|",",");
					pillLevels=ResourceUtil.appendByte(pillLevels,ResourceUtil.parseByte(pillData[i][3]));
					requiredExps=ResourceUtil.appendShortRow(requiredExps,ResourceUtil.getShortArrayValue(pillData[i][4],","));
					expGains=ResourceUtil.appendByte(expGains,ResourceUtil.parseByte(pillData[i][5]));
				}
			}
		}catch (Exception e){
			// A parse failure is only printed; the rows read before it stay in the arrays.
			e.printStackTrace();
		}
	}
	/**
	 * 是否有足够的材料
	 * @param pillIndex 丹药索引
	 * @param k 数量
	 * @return 是否有足够的材料
	 */
	private static boolean hasEnoughMaterials(int pillIndex, byte k){
		// Each material needs stock of at least its amount times k. For example, 3 per pill with
		// k=2 needs 6 in stock, so a stock of 5 fails. A recipe with no materials passes.
		for(short i=0;i<recipeMaterials[pillIndex].length&&recipeMaterials[pillIndex]!=null;i++) {
			if(GameData.countStuffItem(recipeMaterials[pillIndex][i][0])<recipeMaterials[pillIndex][i][1]*k)return false;
		}
		return true;
	}

	/**
	 * 建立药材的列表
	 * @param pillIndex 丹药索引
	 */
	private void buildIngredientList(int pillIndex){
		if(recipeIds==null)update();
		// The menu is created once and only cleared on later rebuilds.
		if(ingredientList==null){
			ingredientList=new PagedMenu();
			ingredientList.kind=GameSettings.panShowType;
			ingredientList.showCount=0;
			}
		else{
			ingredientList.clear();
		}
		// A missing material table yields an empty list.
		short[][] recipeData=recipeMaterials!=null?recipeMaterials[pillIndex]:null;
		for(short i=0;recipeData!=null&&i<recipeData.length;i++){
			short k=GameData.findMatIndex(recipeData[i][0]);
			byte index=GameData.matIcons[k][0];
			Bitmap2 img=EquipItem.getImage(index);
			byte x=EquipItem.getIconCode(index)[0];byte y=EquipItem.getIconCode(index)[1];
			// matIcons[k][1] is stored one-based.
			byte type=(byte)(GameData.matIcons[k][1]-1);
			short id=recipeData[i][0];int count=recipeData[i][1]*quantity;
			// The colour is 0x48201 when stock covers the total for the current quantity,
			// otherwise 0xc61818. For example, 4 in stock at 2 per pill and quantity 3 gives a
			// total of 6, so the label reads 4/6 in 0xc61818.
			boolean enough=GameData.countStuffItem(id)<count?false:true;
			if(enough){
				// The label shows stock over the total amount, the same total the colour uses.
				ingredientList.addItem(GameData.matNames[k]+"   "+GameData.countStuffItem(recipeData[i][0])+"/"+count,img,x,y,type,recipeData[i][0],1,0x48201);
				}
			else{
				ingredientList.addItem(GameData.matNames[k]+"   "+GameData.countStuffItem(recipeData[i][0])+"/"+count,img,x,y,type,recipeData[i][0],1,0xc61818);
				}
		}
	}

	/**
	 * 根据物品id查找丹药索引，找不到时返回-1
	 */
	private static short findPillIndex(int pillId){
		// Every row is scanned with no early exit, so for a repeated item id the last matching row
		// wins. A pillId of 0 or below returns -1.
		short idIndex=-1;
		if(itemIds==null)update();
		for(int i=0;pillId>0&&itemIds!=null&&i<itemIds.length;i++){
			if(itemIds[i]==pillId)idIndex=(short)i;
		}
		return idIndex;
	}
	/**加载图片并建立丹药列表
	 */
	public final void open(){
		panelImage=HudRenderer.loadImage(panelImage,"/sys/s_w22.png");
		pointerImage=HudRenderer.loadImage(pointerImage,"/sys/s_w18.png");
		NadiNode.arrowImage=HudRenderer.loadImage(NadiNode.arrowImage,"/sys/arrow05.png");
		if(recipeIds==null)update();
		if(pillList==null){
			pillList=new PagedMenu();
			pillList.kind=GameSettings.panShowType;
			pillList.showCount=0;
		}
		else{
			pillList.clear();
		}
		// Each entry's value is the pill's item id; onKey maps it back to a recipe row with
		// findPillIndex.
		for(short i=0;recipeIds!=null&&i<recipeIds.length;i++){
			short k=GameData.findItemIndex(itemIds[i]);
			byte index=GameData.itemIcons[k][0];
			Bitmap2 img=EquipItem.getImage(index);
			byte x=EquipItem.getIconCode(index)[0];byte y=EquipItem.getIconCode(index)[1];
			byte type=(byte)(GameData.itemIcons[k][1]-1);
			pillList.addItem(GameData.itemNames[k],img,x,y,type,itemIds[i],1,0xf8f4ee);
		}
		if(pillList.getItemCount()>0)pillList.selected=0;
		// selectedPill is reset to 0 by the back key and after each craft, which matches the
		// cursor on entry 0.
		buildIngredientList(selectedPill);
		state=0;
	}

	/**按下按键时触发
	 */
	public final void onKey(int key){
		// Right soft key: in state 0 it sets MenuScreen.screenState to 1. In any other state it
		// cancels back to state 0, restoring the pill cursor and resetting quantity to 1.
		if (key==KeyMap.softKeyRightCode){
	        if(state==0){
	          selectedPill=0;
	          MenuScreen.screenState=1;
	        }
	        else{
	        	pillList.selected=savedCursor;
	        	ingredientList.selected=-1;
	        	quantity=1;
	        	buildIngredientList(selectedPill);
				state=0;
	        }
	    }
	    else if (key==1){
	    	if(state==0){
	    		if(pillList.selected>0)pillList.selected--;
	    		else pillList.selected=(byte)(pillList.getItemCount()-1);
	    		selectedPill=findPillIndex(pillList.getSelectedValue());
				textPanel=null;
	    		buildIngredientList(selectedPill);
	    	}
	    	else if(state==1)state=3;
	    	else if(state==3)
	    	{
	    		ingredientList.selected=(short)(ingredientList.getItemCount()-1);
	    		state=2;
	    	}
	    	else if(state==2){
		    	if(ingredientList.selected>0){
		    		ingredientList.selected--;
		    	}
		    	else{
		    		ingredientList.selected=-1;
		    		state=1;
		    	}
	    	}
	    }
	    else if (key==6){
	    	if(state==0){
	    		if(pillList.selected<pillList.getItemCount()-1)pillList.selected++;
	    		else pillList.selected=0;
	    		selectedPill=findPillIndex(pillList.getSelectedValue());
				textPanel=null;
	    		buildIngredientList(selectedPill);
	    	}
	    	else if(state==1)
	    	{
	    		ingredientList.selected=0;
	    		state=2;
	    	}
	    	else if (state==2){
	    		if(ingredientList.selected<ingredientList.getItemCount()-1){
	    			ingredientList.selected++;
	    		}
	    		else{
	    			ingredientList.selected=-1;
	    			state=3;
	    		}
	    	}
	    	else if (state==3){
	    		state=1;
	    	}
	    }
	    else if (key==KeyMap.softKeyLeftCode||key==8){
	    	if(state==0){
	    		// highlightColor comes from the last paint. With 0x48201, materials are checked
	    		// for the current quantity before entering state 1.
	    		if(highlightColor==0x48201){
		    		if(hasEnoughMaterials(selectedPill,quantity)==false){
		    			GameCanvas.instance.showMessage("材料不足，无法炼制此丹药！",(byte)0,0);
		    		}
		    		else {
		    			savedCursor=pillList.selected;
		    			pillList.selected=-1;
						state=1;
					}
	    		}
	    		else if(highlightColor==0xc61818){
	    			GameCanvas.instance.showMessage("炼丹经验不足，无法炼制此丹药！",(byte)0,0);
	    		}
	    	}
	    	else if (state==1||state==2){
				if(ingredientList.selected!=-1)ingredientList.selected=-1;
				state=3;
			}
	    	else if (state==3){
	    		// Crafting: each material loses its amount times quantity, then quantity pills of
	    		// the row's item are added.
	    		short k=selectedPill;
	    		byte quantity=this.quantity;
	    		for(short i=0;i<recipeMaterials[k].length&&recipeMaterials[k]!=null;i++)
	    			{
	    				GameData.consumeStuffItem(recipeMaterials[k][i][0],recipeMaterials[k][i][1]*quantity);
	    			}
	    		GameData.addItem(itemIds[k],quantity);
	    		String quote="";
	    		// The gain added is the per-pill gain times the quantity.
	    		if(GameData.alchemyExp<requiredExps[k][1]){
	    			GameData.alchemyExp+=expGains[k]*quantity;//丹药经验
	    			quote="恭喜您,炼丹成功,炼丹经验+"+quantity*expGains[k]+",获得“"+GameData.itemNames[GameData.findItemIndex(itemIds[k])]+"”x "+this.quantity+",请在道具背包中查看";
	    		}
	    		else quote="恭喜您,炼丹成功,人物经验达此丹药炼丹经验限制,获得“"+GameData.itemNames[GameData.findItemIndex(itemIds[k])]+"”x"+this.quantity+",请在道具背包中查看";
	    		GameCanvas.instance.showMessage(quote,(byte)0,0);
				// After a craft, everything returns to the first pill, no ingredient highlight and
				// quantity 1.
				selectedPill=0;pillList.selected=0;ingredientList.selected=-1;this.quantity=1;
				textPanel=null;
				buildIngredientList(selectedPill);
	    		state=0;
	    	}
	    }
	    else if (key==2){
	    	// Key 2 lowers the quantity in state 1, never below 1.
	    	if(state==1&&quantity>1){
	    		quantity--;buildIngredientList(selectedPill);
	    	}
	    }
	    else if (key==5){
	    	// Key 5 raises the quantity only if stock covers one more pill of every material.
	    	if(state==1&&hasEnoughMaterials(selectedPill,(byte)(quantity+1))){
	    		quantity++;buildIngredientList(selectedPill);
	    	}
	    }
	}

	/**绘图
	 */
	public final void paint(Graphics g,int x,int y,int fontY,int txtY,int bottomY,int margin){
	    int h;
	    // Layout is recomputed every frame from the screen size. On a 240-wide screen with x=0,
	    // listX is 240*5/48 = 25 and listWidth is 240 - 50 = 190.
	    listX=(short)(x+GameCanvas.instance.screenWidth*5/48);
		listY=(short)(y+GameCanvas.instance.screenHeight/16);
		listWidth=(short)(GameCanvas.instance.screenWidth-listX*2);
	    // buttonY, the bottom of the pill list, sits two sixteenths of the screen height above
	    // bottomY; marginY is one sixty-fourth of the height.
	    buttonY=(short)(bottomY-GameCanvas.instance.screenHeight*2/16);
	    marginY=(short)(GameCanvas.instance.screenHeight/64);

		StringBuffer text=new StringBuffer();
		if(pillList!=null)MenuScreen.drawListScaled(g,pillList,listX,listY,listWidth,buttonY,HudRenderer.fontWidth*10);
		if(requiredExps!=null){
			// This sets highlightColor for onKey and picks the hint text by comparing alchemyExp
			// with requiredExps[selectedPill][0].
			if(GameData.alchemyExp>=requiredExps[selectedPill][0]){
				highlightColor=0x48201;
				if(hasEnoughMaterials(selectedPill,quantity)==false)text.append("材料不足，无法炼制此丹药，按方向键选择其它丹药");
				else {
					if(state==0)text.append("按"+MenuScreen.getKeyHint(0)+"选择数量，按方向键选择其它丹药");
				}
			}
			else{
				highlightColor=0xc61818;text.append("炼丹经验不足，无法炼制此丹药");
				}
			ResourceUtil.drawHaloText(g,"炼丹经验/所需经验："+GameData.alchemyExp+"/"+requiredExps[selectedPill][0],
					GameCanvas.instance.screenWidth/2,fontY-2,highlightColor,0xf8f4ee,33);
		}

		// The description is wrapped to listWidth once per selection and then kept in textPanel.
		if(textPanel==null){
			textPanel=new TextFlowPanel();
			textPanel.setPosition(listX+5,marginY+fontY);
			textPanel.setSize(listWidth,ResourceUtil.fontHeight<<1);
			wrappedLines=ResourceUtil.splitByWidth(GameData.itemDescriptions[GameData.findItemIndex(itemIds[selectedPill])],listWidth);
	        for (byte i=0;i<wrappedLines.length;i++)
			textPanel.setText(wrappedLines[i],null,0x373737);
	    }
		textPanel.paintContent(g,0,0);

		// 分隔线
        HudRenderer.drawLineBorder(g, MenuScreen.margin + 10, fontY + ResourceUtil.fontHeight * 2 + marginY * 2, GameCanvas.instance.screenWidth - (MenuScreen.margin + 10) * 2);
		// h is the x just right of the panel image, where the quantity digits and arrows start.
		h=listX+panelImage.getWidth()+5;
		// y is moved to the row under the divider, which holds the panel, the quantity and the
		// ingredient list.
		y=fontY + ResourceUtil.fontHeight * 2 + marginY * 3;
		g.drawImage(panelImage,listX,y,20);
		if(state!=0){
			// 数量
			ResourceUtil.drawNumber(g,quantity,NadiNode.arrowImage.getWidth()/2+h+2,y+2,HudRenderer.digitImage4,HudRenderer.digitWidth4, HudRenderer.digitHeight4, 20);
			if(state==1){
				// The two arrow frames, each half the arrow image wide, bracket the number and
				// shift by blinkPhase in opposite directions. The right arrow sits after the
				// digits, so it moves out as quantity gains digits.
				ResourceUtil.drawTile(g,NadiNode.arrowImage,NadiNode.arrowImage.getWidth()/2,NadiNode.arrowImage.getHeight(),0,h-GameCanvas.instance.blinkPhase,y,20,0);
				ResourceUtil.drawTile(g,NadiNode.arrowImage,NadiNode.arrowImage.getWidth()/2,NadiNode.arrowImage.getHeight(),1,h+NadiNode.arrowImage.getWidth()+HudRenderer.digitCount(quantity)*HudRenderer.digitWidth4+4+GameCanvas.instance.blinkPhase,y,24,0);
				text.append("按左右键选择炼制的数量，按左软键确认，按右软键返回");
			}
			else if(state==2){
				// In state 2 the hint shows the selected material's name and its matPaths entry.
				short k=GameData.findMatIndex(ingredientList.getSelectedValue());
				text.append(GameData.matNames[k]+"："+GameData.matPaths[k]);
			}
			else if(state==3){
				text.append("按左软键确认，按右软键返回炼丹选择列表");
			}
		}
		short listHeight=(short)(buttonY+marginY);
		int dy=(short)(marginY/2+y+panelImage.getHeight());
		if(ingredientList!=null)MenuScreen.drawListScaled(g,ingredientList,listX,dy,listWidth,listHeight,HudRenderer.fontWidth*10);
		if(state==3)ResourceUtil.drawTile(g,pointerImage,pointerImage.getWidth(),pointerImage.getHeight()/2,0,(GameCanvas.instance.screenWidth-pointerImage.getWidth())/2,GameCanvas.instance.screenHeight-margin-pointerImage.getHeight()/2-marginY*2,20,0);
		else ResourceUtil.drawTile(g,pointerImage,pointerImage.getWidth(),pointerImage.getHeight()/2,1,(GameCanvas.instance.screenWidth-pointerImage.getWidth())/2,GameCanvas.instance.screenHeight-margin-pointerImage.getHeight()/2-marginY*2,20,0);
		// All hint text gathered above is drawn in one call at txtY.
		MenuScreen.drawText(g,text.toString(),txtY);
		MenuScreen.drawBottomTiles(g);
	}

}
