package com.renrelix.game;

import app.ui.overlay.Bitmap2;
import app.ui.overlay.Graphics;
import java.util.Vector;

/**
 * Lays out text, images, tiles and animations into numbered lines, then draws them paged (paint)
 * or auto-scrolling (paintContent). contents, lineLayout and itemKinds are parallel lists: row i
 * of lineLayout is {line, width, height, kind-specific values...} for element i of contents, whose
 * kind is itemKinds[i].
 */
public class TextFlowPanel{

	//User Define System parameters 
	private short width;
	
	//Internal Fields
	short x, y, height;
	private short scrollX = 0; //count of pixel shifted to the left
	private short scrollY = 0; //count of pixel shifted to upwarrds
	private short pauseCounter = 0; //pause counter for a period of time
	private short pauseLimit = 0; //pause length in terms of frame count
	
	private byte pageCount = 0; //number of pages of this panel
	private byte pageIndex = 0; //index of current page starting from 0
	private short[] pageStarts; //starting line of each page
	
	//UI Feature User Defined Colors
	private int[] palette = {0xF8F4EE, 0x8E0808, 0x373737}; //colours picked by the single-digit palette tags

	/**
	 * addImage, addImages and addSpacer append matching entries to queue, itemParams and
	 * itemTypes. setItems consumes them and clears all three, and the next add call starts a fresh
	 * queue.
	 */
	int[][] itemParams; //parameters of the queued items
	byte[] itemTypes; //types of the queued items
	Vector queue; //queued items, cleared by setItems
	
	//content holder and its corresponding parameters
	private Vector contents; // contents
	private byte[] itemKinds;
	
	//layout information: line no, width, height and item specific values per item
	private int[][] lineLayout;
	/**
	 * Index of the last line in use; the line count is lineIndex + 1 whenever contents is
	 * non-empty.
	 */
	private short lineIndex;
	
	public TextFlowPanel(){
		lineIndex = 0;
		
		queue = new Vector();
		
		contents = new Vector();
		lineLayout = null;
		itemKinds = null;
		
	}
	
	public final short getContentHeight(){
		short totalHeight = 0;
		//accumulate the height of all lines
		for(short i = 0; i < getLineCount(); i++){
			totalHeight += getLineHeight(i);
		}
		return totalHeight;
	}
	/**
	 * Sums the item widths on the line, spacers included; a line number with no items gives 0.
	 */
	public final short getLineWidth(int index){
		short totalWidth = 0;
		for(short i = 0; lineLayout != null && i < lineLayout.length; i++){
			if(lineLayout[i][0] == index)
			totalWidth += lineLayout[i][1]; //Accumulate the width
		}
		return totalWidth;
	}
	public final void setPosition(int x, int y){
		this.x = (short)x;
		this.y = (short)y;
	}
	/**
	 * Draws only the lines of the current page as recorded by paginate, so nothing is drawn before
	 * paginate has run.
	 */
	public final void paint(Graphics g, int anchor){
		if(pageStarts != null){
			if(GameSettings.debugMode){
				//Draw the border of the current textbox
				g.setColor(0xFF0000);
				g.drawRect(x, y, width, height);
			}
			
			short offsetY = 0;
			int i;
			short n = (short)(pageIndex+1 < pageStarts.length ? pageStarts[pageIndex+1] : getLineCount());
			for(i = pageStarts[pageIndex]; i < n; i++){
				paintLine(g, i, x, y+offsetY, anchor);
				offsetY += getLineHeight(i);
			}
		}
		
		if(pageCount > 1) //Render the progress bar
		HudRenderer.drawPanel(g, (short)(x+width), y, height, PagedMenu.scrollTrack, PagedMenu.scrollThumb, (short)(100/pageCount), (short)(pageIndex*100/(pageCount-1)), (byte)3);
	}
	/**
	 * Auto-scroll: each call draws one frame and moves the content by at most one pixel. After a
	 * 15-call pause it scrolls until the end of the content reaches the panel edge, pauses again,
	 * then jumps back to the start and repeats. Content that fits never moves.
	 */
	public final void paintContent(Graphics g, int axis, int anchor){
		pauseLimit = 15; //default setting
		
		//get the current clipping region
		int xx = g.getClipX(), yy = g.getClipY(), ww = g.getClipWidth(), hh = g.getClipHeight();
		
		if(GameSettings.debugMode){
			//Draw the border of the current textbox
			g.setColor(0xFF0000);
			g.drawRect(x, y, width, height);
		}
		//set the clipping region to the text panel area
		g.setClip(x, y, width, height);
		
		if(axis == 0){ //vertical flow
			short checkHeight = getLineCount();
			short offsetY = 0;
			short lineHeight = 0;
			for(int i = 0; i < checkHeight; i++){
				lineHeight = getLineHeight(i);
				// Lines up to one line height outside the panel are still drawn, so partly visible
				// lines appear.
				if(scrollY+offsetY > -lineHeight && scrollY+offsetY < height+lineHeight) //Make sure that only the visible items is drawn to improve efficiency
				paintLine(g, i, x, y+scrollY+offsetY, anchor);
				offsetY += lineHeight;
			}
			if(scrollY+getContentHeight() > height){
				if(pauseCounter < pauseLimit) //pause for a while then move one pixel up
					pauseCounter++;
				else{
					scrollY--;
					if(scrollY+getContentHeight() <= height) //reach the ending, hold for a while then move to the starting point
						pauseCounter = 0;
				}
			}
			else{
				if(pauseCounter < pauseLimit)
					pauseCounter++;
				else{
					// Reached only after the end has been shown for a full pause. Resetting the
					// counter makes the pause repeat at the start position.
					if(scrollY < 0){
						scrollY = 0;
						pauseCounter = 0;
					}
				}
			}
		}
		else{ //horizontal flow
			short checkWidth = getLineCount();
			short offsetX = 0;
			for(int i = 0; i < checkWidth; i++){
				// Lines are laid end to end in one row, and the anchor is ignored.
				paintLine(g, i, x+offsetX+scrollX, y, 0); // Horizontal flowing items always left follow.
				offsetX += getLineWidth(i);
			}
			// Scrolling to the lower end and reach the end, hold for a moment
			if(scrollX+offsetX > width){
				if(pauseCounter < pauseLimit)
					pauseCounter++;
				else{
					scrollX--;
					if(scrollX+offsetX <= width)
						pauseCounter = 0;
				}
			}
			else{
				if(pauseCounter < pauseLimit)
					pauseCounter++;
				else{
					if(scrollX < 0){
						scrollX = 0;
						pauseCounter = 0;
					}
				}
			}
		}
		
		//Restore the clipping region to its original
		g.setClip(xx, yy, ww, hh);
	}	
	/**
	 * Items are placed left to right in insertion order, each advancing x by its stored width.
	 * Anchor 1 aligns the line right and 2 centres it. Each item is centred vertically against the
	 * line's tallest item.
	 */
	public final void paintLine(Graphics g, int index, int xx, int yy, int anchor){ //render a single line or row
		short x = (short)xx;
		
		short lineWidth = getLineWidth(index);
		if(anchor == 1) //Right follow
		x += width-lineWidth;
		else if(anchor == 2) //Middle follow
		x += (width-lineWidth)/2;
		
		for(int i = 0; lineLayout != null && i < lineLayout.length; i++){
			int line = lineLayout[i][0];//the line no of the item
			if(index == line){ //if the item is in the line to be layout
				short lineHeight = getLineHeight(line);
				int pixels = lineLayout[i][1];
				if(itemKinds[i] == 0){ //plain text
					g.setColor(lineLayout[i][3]);
					g.drawString((String)contents.elementAt(i), 
							x, 
							(lineHeight-ResourceUtil.fontHeight)/2+yy, 
							20);
				}
				else if(itemKinds[i] == 3){ //colored text
					int labelPaletteA = lineLayout[i][3];
					int labelPaletteB = lineLayout[i][4];
					ResourceUtil.drawOutlinedText(g, 
							(String)contents.elementAt(i), 
							x, 
							yy+(lineHeight-ResourceUtil.fontHeight)/2, 
							labelPaletteA, 
							labelPaletteB, 
							20);
				}
				else if(itemKinds[i] == 1){// standalone image
					Bitmap2 img = (Bitmap2)contents.elementAt(i);
					if(img != null)
					g.drawImage(img, 
							x, 
							(lineHeight-img.getHeight())/2+yy, 
							20);
				}
				else if(itemKinds[i] == 2){ //1D tile frame
					Bitmap2 img = (Bitmap2)contents.elementAt(i);
					// Tile width and height are narrowed to byte here, so they must stay within
					// 127.
					byte width = (byte)(lineLayout[i][1]);
					byte height = (byte)(lineLayout[i][2]);
					byte frame = (byte)lineLayout[i][3];
					ResourceUtil.drawTile(g, 
							img, 
							width, 
							height, 
							frame, 
							x, 
							yy+(lineHeight-height)/2, 
							20, 
							0);
				}
				else if(itemKinds[i] == 4){ //animation
					Cloud aniFrame = (Cloud)contents.elementAt(i);
					aniFrame.setPosition(x, (lineHeight - lineLayout[i][2])/2 + yy);
					aniFrame.paint(g);
					// Every paint on an even frame count advances the animation, so drawing the
					// panel twice in one frame steps it twice.
					if(GameCanvas.instance.frameCounter%2 == 0) //advance the animation every other frame
					aniFrame.nextFrame(true);
				}
				else if(itemKinds[i] == 6){ //multiple standalone images
					Bitmap2[] images = (Bitmap2[])contents.elementAt(i);
					short offsetX = 0;
					for(byte j = 0; images != null && j < images.length; j++){
						if(images[j] != null){
							g.drawImage(images[j], 
									x+offsetX, 
									(lineHeight-images[j].getHeight())/2+yy, 
									20);
							offsetX += images[j].getWidth();
						}
					}
				}
				else if(itemKinds[i] == 7){ //multiple tile images
					Bitmap2 img = (Bitmap2)contents.elementAt(i);
					byte width = (byte)(lineLayout[i][3]);
					byte height = (byte)(lineLayout[i][4]);
					short offsetX = 0;
					int j = 5;
					while(lineLayout[i].length > 5 && j < lineLayout[i].length){
						// Frame numbers are 1-based, so frame n draws tile n-1. The row is {line,
						// total width, tile height, tile width, tile height, frames...}, so frames
						// start at index 5.
						ResourceUtil.drawTile(g, img, width, height, (byte)(lineLayout[i][j]-1), x+offsetX, yy+(lineHeight-height)/2, 20, 0);
						j++;
						offsetX += width;
					}
				}
				// Spacers (kind 5) have no branch above; they only move x by their width.
				x += pixels;
			}
		}
	}
	public final void addImage(Bitmap2 image, int tileWidth, int tileHeight, short[] frames){
		if(image != null && frames != null){
					
					if(queue == null){
						queue = new Vector();
						itemParams = null;
						itemTypes = null;
					}
					queue.addElement(image);
					int[] param = new int[frames.length+2];
					param[0] = tileWidth;
					param[1] = tileHeight;
					for(short i = 0; i < frames.length; i++){ //copy data into the new array.
						param[i+2] = frames[i];
					}
					itemParams = ResourceUtil.appendIntRow(itemParams, param); //link the new data at the end of the array
					itemTypes = ResourceUtil.appendByte(itemTypes, (byte)7);
					
				}
	}
	public final void setText(String text, String symbol, int colour){
		if(text != null){
			//parse the data and convert it into items for displaying
			short maxWidth = width;
			String[] lines = ResourceUtil.splitString(text, "\r\n"); //split the text into lines by system line break
			if(lines != null){
				
				//split the lines further by the given symbol
				if(symbol != null && !symbol.equals("") && !symbol.equals("\r\n")){
					Vector contents = new Vector();
					for(int j = 0; j < lines.length; j++){ //split them by the user defined required symbol
						String[] sections = ResourceUtil.splitString(lines[j], symbol);
						for(int k = 0; sections != null && k < sections.length; k++){
							contents.addElement(sections[k]);
						}
					}
					if(contents.size() > 0){
						lines = new String[contents.size()]; //create an array for returning multiple strings
						contents.copyInto(lines); //copy elements of the vector into the array
					}
					else
						lines = null;
				}
				
				
				//Tags: <img>name</> image, <img1>name-w-h-frame</> tile frame, <av>path</> animation,
				//<0xRRGGBB> colour, <0xRRGGBB-0xRRGGBB> two colours, <n> and <n-m> palette colours
				
				Vector labelList = new Vector();
				Vector contentList = new Vector();
				int ch = 0; //parsing mode: 0 text, 1 image, 2 tile frame, 3 two-colour text, 4 animation
				int labelPaletteA = colour; //current text colour
				int labelPaletteB = -1; //second colour for outlined text
				byte[] itemTypes = null;
				
				for(int i = 0; lines != null && i < lines.length; i++){
					// The first source line continues the current line only while the panel holds
					// nothing; each later source line starts a new line index.
					if(this.itemKinds != null || contentList.size() > 0)
					lineIndex++;
					StringBuffer buffer = new StringBuffer();
					String line = lines[i];//the current displaying line
					short width = 0, lineWidth = 0, height = 0; // initialize the item width, line width and item height to zero
					for(short j = 0; j < line.length(); j++){
						//parse the string by checking every element in the array
						//if the character starts a tag, check the next chars
						if(line.charAt(j) == '<'){ // tag in place
							if(line.charAt(j+1) == '/' && line.charAt(j+2) == '>'){ //end tag </>
								if(ch == 2){ //in 1D spritesheet mode
									// The tile body is "name-w-h-frame". All four '-' parts are
									// read, and w, h and frame are parsed as bytes.
									String[] strings = ResourceUtil.splitString(buffer.toString(), "-");
									Bitmap2 img = ResourceCache.loadImage(strings[0], 0);
									if(img != null){
										itemTypes = ResourceUtil.appendByte(itemTypes, (byte)2);//give the image a tile frame tag
										contentList.addElement(img);//register the tile image
										byte w = ResourceUtil.parseByte(strings[1]);
										byte h = ResourceUtil.parseByte(strings[2]);
										byte index = ResourceUtil.parseByte(strings[3]);
										width = w;
										height = h;
										lineWidth += width; //update the width position
										// An image that would overflow moves to a new line and
										// becomes that line's first width.
										if(lineWidth > maxWidth){ //text on current line exceed the limit
											lineIndex++; //create a new line to hold following elements
											lineWidth = (width);
										}
										labelList.addElement(new int[]{lineIndex, width, height, index}); //store the data
									}
								}
								else if(ch == 1){ //in image mode
									Bitmap2 img = ResourceCache.loadImage(buffer.toString(), 0);
									if(img != null){
										itemTypes = ResourceUtil.appendByte(itemTypes, (byte)1); // give the image an image tag
										contentList.addElement(img); //register the image object
										width = (short)(img.getWidth());
										height = (short)(img.getHeight());
										lineWidth += width; //update the width position
										if(lineWidth > maxWidth){ //text on current line exceed the limit
											lineIndex++; //create a new line to hold following elements
											lineWidth = (width);
										}
										labelList.addElement(new int[]{lineIndex, width, height});
									}
								}
								else if(ch == 4){
									
									String name = buffer.toString();
									Cloud anim = new Cloud();
									// The root keeps everything up to and including the last '/':
									// "a/b/c" gives "a/b/", so the sheet images come from
									// "a/b/pics". A name without '/' gives an empty root and just
									// "pics".
									String root = name.substring(0,name.lastIndexOf('/') + 1);
									anim.sheet = ResourceCache.loadSheet(name, root + "pics", 0);
									itemTypes = ResourceUtil.appendByte(itemTypes, (byte)4); // give the item an animation tag
									contentList.addElement(anim); //register the animation object
									short[] sizes = anim.getFrameSizes();
									if(sizes != null){
										width = sizes[2]; //get the frame width
										height = sizes[3]; //get the frame height
									}
									lineWidth += width; //update line position
									if(lineWidth > maxWidth){ //text on current line exceed the limit
										lineIndex++; //create a new line to hold following elements
										lineWidth = (width);
									}
									labelList.addElement(new int[]{lineIndex, width, height}); //register the line
								}
								else{ //in plain text mode
									if(ch == 3){ //colored text
										itemTypes = ResourceUtil.appendByte(itemTypes, (byte)3); // give the label a coloured text tag
									}
									else{
										itemTypes = ResourceUtil.appendByte(itemTypes, (byte)0); // give the label an text tag
									}
									contentList.addElement(buffer.toString()); //register the string object
									width = (short)(ResourceUtil.font.measureText(buffer.toString()));
									height = (short)(ResourceUtil.fontHeight);
									labelList.addElement(new int[]{lineIndex, width, height, labelPaletteA, labelPaletteB}); //store the data
									//restore the given colour after the tagged block
									if(ch == 3){
										labelPaletteA = colour;
										labelPaletteB = -1;
									}
									else
										labelPaletteA = colour;
								}
								
								// j lands on the '>' of "</>", and the loop's j++ moves past it.
								j += 2; //(1). Reach the next character of this end tag block and this will be next basic unit
								buffer.delete(0, buffer.length()); //Reset the buffer
								// An end tag that closes the source line also ends the display
								// line, so the next item starts on a fresh line.
								if(j >= line.length()-1) //reach ending of this line
								{
									lineIndex++; //(2)Move to the new line for the next label
									lineWidth = 0; //new line, set line width to zero.
									ch = 0;
								}
								else
									ch = 0; //continue on the same line and treat the next pending as normal text
							}
							else if(line.charAt(j+1) == '0' && (line.charAt(j+2) == 'x' || line.charAt(j+2) == 'X') && line.charAt(j+9) == '-'){ //two colour tag: 0xRRGGBB-0xRRGGBB
								// Pending text is flushed under the colour in force before the tag
								// changes it. These rows carry a single colour, which is all a
								// plain text item reads.
								if(buffer.length() > 0){
									itemTypes = ResourceUtil.appendByte(itemTypes,(byte)0); // give the label an text tag
									contentList.addElement(buffer.toString()); //register the string object
									width = (short)(ResourceUtil.font.measureText(buffer.toString()));
									height = (short)(ResourceUtil.fontHeight);
									labelList.addElement(new int[]{lineIndex, width, height, labelPaletteA}); //store the data
									buffer.delete(0, buffer.length()); //Reset the buffer
								}
								labelPaletteA = ResourceUtil.parseInt(line.substring(j+1,j+9));
								labelPaletteB = ResourceUtil.parseInt(line.substring(j+10,j+18));
								j+=18; //Reach the end of this tag block
								ch = 3; //set the character indicator to colored text tag
							}
							else if(line.charAt(j+1) == '0' && (line.charAt(j+2) == 'x' || line.charAt(j+2) == 'X')){//colour tag: 0xRRGGBB
								if(buffer.length() > 0){
									itemTypes = ResourceUtil.appendByte(itemTypes, (byte)0); // give the label an text tag
									contentList.addElement(buffer.toString()); //register the string object
									width = (short)(ResourceUtil.font.measureText(buffer.toString()));
									height = (short)(ResourceUtil.fontHeight);
									labelList.addElement(new int[]{lineIndex, width, height, labelPaletteA}); //store the data
									buffer.delete(0, buffer.length()); //Reset the buffer
								}
								labelPaletteA = ResourceUtil.parseInt(line.substring(j+1,j+9));
								// "<0xRRGGBB>" is ten characters long, so j+9 is its '>'.
								j+=9; //Reach the end of this tag block
								ch = 0; //plain text mode
							}
							else if(line.charAt(j+1) != '/' && line.charAt(j+2) == '>') { // palette colour tag <n>
								if(buffer.length() > 0){
									itemTypes = ResourceUtil.appendByte(itemTypes, (byte)0);
									contentList.addElement(buffer.toString()); //register the string object
									width = (short)(ResourceUtil.font.measureText(buffer.toString()));
									height = (short)(ResourceUtil.fontHeight);
									labelList.addElement(new int[]{lineIndex, width, height, labelPaletteA}); //store the data
									buffer.delete(0, buffer.length()); //Reset the buffer
								}
								// The digit is 1-based: "<1>" picks palette[0] and "<3>" picks
								// palette[2]; any other digit falls outside the three-entry
								// palette.
								labelPaletteA = palette[ResourceUtil.parseInt(line.substring(j+1,j+2)) - 1];
								j+=2; //Reach the end of this tag block
								ch = 0; //plain text mode
							}
							else if(line.charAt(j+2) == '-' && line.charAt(j+4) == '>') { // two palette colours tag <n-m>
								if(buffer.length() > 0){
									itemTypes = ResourceUtil.appendByte(itemTypes, (byte)0);
									contentList.addElement(buffer.toString()); //register the string object
									width = (short)(ResourceUtil.font.measureText(buffer.toString()));
									height = (short)(ResourceUtil.fontHeight);
									labelList.addElement(new int[]{lineIndex, width, height, labelPaletteA}); //store the data
									buffer.delete(0, buffer.length()); //Reset the buffer
								}
								labelPaletteA = palette[ResourceUtil.parseInt(line.substring(j+1,j+2)) - 1];
								labelPaletteB = palette[ResourceUtil.parseInt(line.substring(j+3,j+4)) - 1];
								j+=4; //Reach the end of this tag block
								ch = 3; //set the character indicator to colored text tag
							}
							else if(line.substring(j+1,j+4).equals("img") && line.charAt(j+4) == '>') {// a menu item with an image
								if(buffer.length() > 0){
									itemTypes = ResourceUtil.appendByte(itemTypes, (byte)0);
									contentList.addElement(buffer.toString()); //register the string object
									width = (short)(ResourceUtil.font.measureText(buffer.toString()));
									height = (short)(ResourceUtil.fontHeight);
									labelList.addElement(new int[]{lineIndex, width, height, labelPaletteA}); //register the line
									buffer.delete(0, buffer.length());
								}
								j+=4;
								ch = 1;
							}
							else if(line.substring(j+1,j+5).equals("img1") && line.charAt(j+5) == '>') {// image menu in 1D sprite tile
								if(buffer.length() > 0){
									itemTypes = ResourceUtil.appendByte(itemTypes, (byte)0);
									contentList.addElement(buffer.toString()); //register the string object
									width = (short)(ResourceUtil.font.measureText(buffer.toString()));
									height = (short)(ResourceUtil.fontHeight);
									labelList.addElement(new int[]{lineIndex, width, height, labelPaletteA}); //register the line
									buffer.delete(0, buffer.length());
								}
								j+=5;
								ch = 2; // 1D tile mode
							}
							else if(line.substring(j+1,j+3).equals("av") && line.charAt(j+3) == '>') {// animation from the given path
								if(buffer.length() > 0){
									itemTypes = ResourceUtil.appendByte(itemTypes, (byte)0);
									contentList.addElement(buffer.toString()); //register the string object
									width = (short)(ResourceUtil.font.measureText(buffer.toString()));
									height = (short)(ResourceUtil.fontHeight);
									labelList.addElement(new int[]{lineIndex, width, height, labelPaletteA}); //register the line
									buffer.delete(0, buffer.length());
								}
								j+=3;
								ch = 4;
							}
						}
						else{ //normal text
							byte strWidth = (byte)(ResourceUtil.font.measureChar(line.charAt(j)));
							// Only the text modes count toward the wrap width. Characters inside
							// image, tile or animation tags are resource names collected in the
							// buffer, not drawn glyphs.
							if(ch == 0 || ch == 3)
							lineWidth += strWidth;
							buffer.append(line.charAt(j));
							if(lineWidth > maxWidth){ //text on current line exceed the limit
								// Wrapping is per character. The character that overflowed is
								// taken back out, and the text before it becomes an item on the
								// current line. j-- then makes the same character start the next
								// line with lineWidth reset.
								buffer.deleteCharAt(buffer.length()-1);
								if(ch == 3){ //coloured text
									itemTypes = ResourceUtil.appendByte(itemTypes, (byte)3);
								}
								else
									itemTypes = ResourceUtil.appendByte(itemTypes, (byte)0);
								contentList.addElement(buffer.toString());
								width = (short)(ResourceUtil.font.measureText(buffer.toString()));
								height = (short)(ResourceUtil.fontHeight);
								labelList.addElement(new int[]{lineIndex, width, height, labelPaletteA, labelPaletteB}); //register the line
								lineIndex++; //move to the new line
								buffer.delete(0, buffer.length());
								j--;
								lineWidth = 0;
								continue;
							}
							
							
						}
					}
					// Leftover text becomes the line's last item, in the mode and colours still in
					// force.
					if(lineWidth > 0 && buffer.length() > 0){
						if(ch == 3){ //coloured text
							itemTypes = ResourceUtil.appendByte(itemTypes, (byte)3);
						}
						else
							itemTypes = ResourceUtil.appendByte(itemTypes, (byte)0);
						contentList.addElement(buffer.toString());
						width = (short)(ResourceUtil.font.measureText(buffer.toString()));
						height = (short)(ResourceUtil.fontHeight);
						labelList.addElement(new int[]{lineIndex, width, height, labelPaletteA, labelPaletteB}); //register the line
					}
				}
				// setText appends to the existing contents, layout and kinds and never clears
				// them. The three are appended in step, so index i refers to the same item in all
				// of them.
				if(contentList.size() > 0){ //only when the list contains at least one item
					if(contents == null)
					contents = new Vector(); //if it was deleted, it is necessary to create a new one
					//the new items to be added to the saved contents
					for(int i = 0; i < contentList.size(); i++){
						contents.addElement(contentList.elementAt(i));
					}
					
				}
				
				if(labelList.size() > 0){
					for(int i = 0; i < labelList.size(); i++){
						lineLayout = ResourceUtil.appendIntRow(lineLayout, (int[])labelList.elementAt(i));
					}
				}
				
				// itemTypes here is the local list built above, not the queue field of the same
				// name.
				for(int i = 0; itemTypes != null && i < itemTypes.length; i++){
					itemKinds = ResourceUtil.appendByte(itemKinds, itemTypes[i]);
				}
				
			}
			//otherwise null string
		}
	}
	
	/**
	 * Places every queued item on a single line with no wrapping. vector, params and kinds are
	 * indexed together. Text kinds 0 and 3 need one and two colours in params[i], and kind 2 needs
	 * {width, height, frame}. Items skipped for null or empty content add nothing to any of the
	 * three parallel lists, so those lists stay aligned.
	 */
	public final void setItems(Vector vector, int[][] params, byte[] kinds){
		if(vector != null && vector.size() > 0 && kinds != null){
			
			//create a new slot list
			if(contents == null){
				contents = new Vector();
			}
			else{//starting from the new line
				lineIndex++;
			}
			
			for(short i = 0; i < vector.size(); i++){ //import the items one by one
				
				if(kinds[i] == 1){ //import a standalone image
					Bitmap2 img = (Bitmap2)vector.elementAt(i);
					if(img != null){
						contents.addElement(img);
						lineLayout = ResourceUtil.appendIntRow(lineLayout, new int[]{lineIndex, img.getWidth(), img.getHeight()});
						itemKinds = ResourceUtil.appendByte(itemKinds, (byte)1);
					}
				}
				else if(kinds[i] == 2){ //import a single tile image
					Bitmap2 img = (Bitmap2)vector.elementAt(i);
					if(img != null){
						contents.addElement(img);
						lineLayout = ResourceUtil.appendIntRow(lineLayout, new int[]{lineIndex, params[i][0], params[i][1],params[i][2]});//item width, item height, item index
						itemKinds = ResourceUtil.appendByte(itemKinds, (byte)2);
					}
				}
				else if(kinds[i] == 0){ //import a piece of text
					String str = (String)vector.elementAt(i);
					if(!"".equals(str)){
						contents.addElement(str);
						lineLayout = ResourceUtil.appendIntRow(lineLayout, new int[]{lineIndex, ResourceUtil.font.measureText(str), ResourceUtil.fontHeight, params[i][0]});//item width, item height, colours
						itemKinds = ResourceUtil.appendByte(itemKinds, (byte)0);
					}
				}
				else if(kinds[i] == 3){ //import a colored text
					String str = (String)vector.elementAt(i);
					if(!"".equals(str)){
						contents.addElement(str);
						lineLayout = ResourceUtil.appendIntRow(lineLayout, new int[]{lineIndex, ResourceUtil.font.measureText(str), ResourceUtil.fontHeight, params[i][0],params[i][1]});//item width, item height, colours
						itemKinds = ResourceUtil.appendByte(itemKinds, (byte)3);
					}
				}
				else if(kinds[i] == 6){ //import multiple standalone images
					Bitmap2[] imgs = (Bitmap2[])vector.elementAt(i);
					if(imgs != null){
						short height = 0;
						short width = 0;
						// Every image in the array must be non-null here. The item width is the
						// sum of the widths and its height is the tallest image.
						for(int j = 0; j < imgs.length; j++){
							width += imgs[j].getWidth();
							if(height < imgs[j].getHeight())
							height = (short)imgs[j].getHeight();
						}
						contents.addElement(imgs);
						lineLayout = ResourceUtil.appendIntRow(lineLayout, new int[]{lineIndex, width, height});//item width, item height
						itemKinds = ResourceUtil.appendByte(itemKinds, (byte)6);
					}
				}
				else if(kinds[i] == 7){ //import multiple tile imags
					Bitmap2 img = (Bitmap2)vector.elementAt(i);
					if(img != null){
						contents.addElement(img);
						// Example: addImage(img, 16, 16, {1, 3}) gives params {16, 16, 1, 3}. The
						// row becomes {line, 32, 16, 16, 16, 1, 3}, which is two 16-pixel tiles
						// wide.
						short width = (short)(params[i][0]*(params[i].length-2)); // total width of image
						int[] temp = new int[params[i].length+3];
						temp[0] = lineIndex;
						temp[1] = width;
						temp[2] = params[i][1];
						System.arraycopy(params[i], 0, temp, 3, params[i].length);
						lineLayout = ResourceUtil.appendIntRow(lineLayout, temp);
						itemKinds = ResourceUtil.appendByte(itemKinds, (byte)7);
					}
				}
				else if(kinds[i] == 5){ // the spacer between two adjacent images.
					contents.addElement(null);
					// Height 0 keeps a spacer from affecting the line height.
					lineLayout = ResourceUtil.appendIntRow(lineLayout, new int[]{lineIndex, (int)params[i][0], 0});
					itemKinds = ResourceUtil.appendByte(itemKinds, (byte)5);
				}
				else if(kinds[i] == 4){ //import an animation
					Cloud aniFrame = (Cloud)vector.elementAt(i);
					if(aniFrame != null){
						short[] sizes = null;
						if(aniFrame != null){
							sizes = aniFrame.getFrameSizes();
						}
						if(sizes != null){
							contents.addElement(aniFrame);
							lineLayout = ResourceUtil.appendIntRow(lineLayout, new int[]{lineIndex, sizes[2], sizes[3]});//item width, item height
							itemKinds = ResourceUtil.appendByte(itemKinds, (byte)4);
						}
					}
				}
			}
			
			queue = null;
			itemParams = null;
			itemTypes = null;
			
		}
	}
	public final void addImages(Bitmap2[] images){
		if(images != null){
			if(queue == null){
				queue = new Vector();
				itemParams = null;
				itemTypes = null;
			}
			queue.addElement(images);
			// Kind 6 needs no parameters; the null row keeps itemParams aligned with the queue.
			itemParams = ResourceUtil.appendIntRow(itemParams, null);
			itemTypes = ResourceUtil.appendByte(itemTypes, (byte)6);
		}
	}
	public final short getLineCount(){
		return contents != null && contents.size() > 0 ? (short) (lineIndex + 1) : 0;
	}
	/**
	 * Height of the tallest item on the line; a line holding only spacers has height 0.
	 */
	public final short getLineHeight(int index){
		short lineHeight = 0;
		for(short j = 0; lineLayout != null && j < lineLayout.length; j++){
			int line = lineLayout[j][0];//the line no of the item
			short height = (short)lineLayout[j][2];
			if(index == line){
				if(lineHeight < height)
				lineHeight = height;
			}
		}
		return lineHeight;
	}
	public final void setSize(int width, int height){
		this.width = (short)width;
		this.height = (short)height;
	}
	/**
	 * Greedy split: when adding line i overflows the panel height, line i opens the next page and
	 * the running height restarts at its own height. A line taller than the panel still gets a
	 * page of its own.
	 */
	public final void paginate(){
		short totalHeight = 0;
		pageStarts = null;
		if(getLineCount() > 0){ //split the lines into pages fitting the panel height
            pageStarts = ResourceUtil.appendShort(pageStarts, (short)0);
            for(short i = 0; i < getLineCount(); i++){
            	totalHeight += getLineHeight(i);
            	if(totalHeight > height && i > 0){ //record the starting line position of the next page
            		pageStarts = ResourceUtil.appendShort(pageStarts, (short)i);
            		totalHeight = (short) getLineHeight(i);
            	}
            }
            pageCount = (byte)pageStarts.length;
		}
	}
	public final void addSpacer(int width){ //add a spacer with a given width
		if(queue == null){
			queue = new Vector();
			itemParams = null;
			itemTypes = null;
		}
		queue.addElement(null);
		itemParams = ResourceUtil.appendIntRow(itemParams, new int[]{width});
		itemTypes = ResourceUtil.appendByte(itemTypes, (byte)5);
	}
	
	public final void navigatePage(int key){//navigate | scroll up/ down the contents
		if(pageCount > 1){
			if(key == 1){ // scroll up
				if(pageIndex > 0)
				pageIndex--;
			}
			else if(key == 6){ // scroll down
				if(pageIndex < pageCount-1)
				pageIndex++;
			}
		}
	}
	
	/**
	 * Also true when nothing has been paginated, since a pageCount of 0 gives -1.
	 */
	public final boolean isLastPage(){
		return pageIndex >= pageCount - 1;
	}
}
