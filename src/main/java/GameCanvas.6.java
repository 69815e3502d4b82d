import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {

	private static final int LEVEL_WIDTH=30;
	private static final int LEVEL_HEIGHT=22;

	private static final int NUM_SPRITES=70;
	private static final int SI_HEALTH=0;
	private static final int SI_XPOS=1;
	private static final int SI_YPOS=2;
	private static final int SI_HEIGHT=3;
	private static final int SI_FLOOR=4;

	private static final int TILE_WIDTH=8;
	private static final int TILE_HEIGHT=8;

	private static final int NUM_TILES_PER_ROW=32;
	private static final int TILESET_IMAGE_WIDTH=256;
	private static final int SPRITE_WIDTH=16;
	private static final int SPRITE_HEIGHT=16;

	private static final int I_BUFFER=7;

	private static final int SPR_RLEVER=51;
	private static final int SPR_LLEVER=52;
	private static final int SPR_LLEVER_END=55;
	private static final int SPR_DOOR=56;
	private static final int SPR_KEY=57;
	private static final int SPR_KEY_END=58;
	private static final int SPR_ROPE=59;


  private MidiPlayer soundPlayer=new MidiPlayer(6, soundNames);

	static Graphics screenGraphics=null;
	private static Graphics bufferGraphics=null;
	private static short[][] sprites=new short[NUM_SPRITES][7];
	private static byte sprite[][];
	private static byte tileMap[];
	private static byte backgroundData[];
	private static byte plotFlags[];
  static byte state[]=new byte[48];
  private static int[] scoreValues =new int[22];

  static long flags[]=new long[1];


  private static Image images[]=new Image[8];


	private static Image bufferImage;
	private static String messages[];
	private static short animFrames[][];
	private static byte levelIndex[];


  // state[12] is the intro step, state[17] the level currently shown
  private void  drawLevelIntro(Graphics screenGraphics)
  {
	try{
    // Step 0 resets to level 0. Step 1 clears the screen and ends the intro once 15 levels have
    // been shown. Step 2 builds the preview. Later frames show it.
    if(state[12]==0)
    {
      state[12]=1;
      state[13]=0;
      state[17]=0;
      setSoftKeyLabels("", "");
      pressKey(3);
    }
    else if(state[12]==1)
    {
      state[12]=2;
      state[15]=0;
      screenGraphics.setColor(0);
      screenGraphics.fillRect(state[0], state[1], 240, 240);
      if(state[17]>=15)
      {
        state[12]=3;
        state[13]=1;
      }
    }
    else if(state[12]==2)
    {
      // The step advances before loading, so a failed load still moves on.
      state[12]=3;
      images[7]=Image.createImage("/m"+ state[17] +".png");
      Graphics tempGraphics=images[6].getGraphics();
      int x,y;
      for(x=0; x<LEVEL_WIDTH; x++)
      {
        for( y=0; y<LEVEL_HEIGHT; y++)
        {
          // Each level takes 30*22 = 660 bytes of tileMap.
          drawTile(tempGraphics, 3, tileMap[LEVEL_WIDTH*LEVEL_HEIGHT*state[17] +x+y*LEVEL_WIDTH], x<<3, y<<3);
        }
      }
    }
    else if(state[13]!=0)
    {
      if(state[13]==1)
      {
        screenGraphics.drawImage(images[3], state[0]+26, state[1]+110, Graphics.LEFT | Graphics.TOP);
        // images[3] stays up for 60 frames before the intro hands over.
        if(++state[15]>=60)
        {
          state[12]=0;
          state[13]=8;
          state[11]=9;
        }
      }
    }
    else
    {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(state[0], state[1], 240, 16);
      screenGraphics.fillRect(state[0], state[1]+192, 240, 48);
      screenGraphics.drawImage(images[6], state[0], state[1]+16, Graphics.LEFT | Graphics.TOP);
      drawLabel(screenGraphics, state[0] + 120, state[1] + 192 + 16, messages[state[17]], 17, 0xF47C04);
      // Holding flag 8 reaches 30 in 5 frames instead of 30.
      if (isFlagSet(8)==1)
      {
        state[15] +=6;
      }
      else
      {
        state[15]++;
      }

      if(state[15] < 30)
      {
        return;
      }
      state[17]++;
      state[12]=1;
    }
	}catch(Exception e){};
   }

  /**
   * Map tile bytes are signed, so adding 256 brings negatives back to 0..255; for example, byte
   * -56 becomes tile 200.
   */
  private static void drawTile(Graphics screenGraphics, int image, int tileIndex, int x, int y)
  {
    tileIndex=(tileIndex<0)?tileIndex+256:tileIndex;
    // Tiles from 32 up come from images[7], renumbered from 0, unless that sheet was already asked
    // for.
    if(tileIndex>=NUM_TILES_PER_ROW && image!=I_BUFFER)
    {
      image=I_BUFFER;
      tileIndex-=NUM_TILES_PER_ROW;
    }
    int tileX=tileIndex<<3,tileY=0;
    // The sheet holds 32 tiles per row. Tile 40 gives tileX 320, so it is split into row 1, column
    // 8, which is tileY 8 and tileX 64.
    if(tileX>=TILESET_IMAGE_WIDTH)
    {
      tileY=(tileIndex/NUM_TILES_PER_ROW)<<3;
      tileX=(tileIndex%NUM_TILES_PER_ROW)<<3;
    }
    // The sheet is drawn shifted so the wanted tile lands at the buffer's origin, then the buffer
    // is drawn at x, y.
    bufferGraphics.drawImage(images[image], -tileX, -tileY, Graphics.LEFT | Graphics.TOP);
    screenGraphics.drawImage(bufferImage, x, y, Graphics.LEFT | Graphics.TOP);
  }


  private void renderMap(int imageIndex)
  {
    int mapWidth=images[6].getWidth()/TILE_WIDTH;
    int mapHeight=images[6].getHeight()/TILE_HEIGHT;
    Graphics g=images[6].getGraphics();
    int index, xPos, yPos;
    for(xPos=mapWidth-1; xPos>=0; xPos--)
    {
      for(yPos=mapHeight-1; yPos>=0; yPos--)
      {
        index=tileMap[xPos+yPos*LEVEL_WIDTH];
        // Tile 32 shows the background layer instead.
        if(index==NUM_TILES_PER_ROW)
        {
          index=backgroundData[xPos+yPos*LEVEL_WIDTH];
        }
        else if(index>NUM_TILES_PER_ROW)
        {
          index=findExitDirection(xPos, yPos);
        }
        else if(imageIndex==3 && (index==18 || index==19))
        {
          // Tiles 18 and 19 on sheet 3 need the background under them.
          drawTile(g, imageIndex, backgroundData[xPos+yPos*LEVEL_WIDTH], xPos<<3, yPos<<3); // background tile first, underneath
        }
        drawTile(g, imageIndex, index, xPos<<3, yPos<<3);
      }
    }
  }


  private static void drawStatusBar(int updateTile, int keys, int health,int start, int labelHeight, int spriteIndex, int player)
  {
    try
    {
      screenGraphics.setClip(state[0]+160, state[1]+labelHeight, 72, 16);
      // Only the 72x16 band 32 pixels down in images[1] shows through the clip.
      screenGraphics.drawImage(images[1], state[0]+160, state[1]+(labelHeight-32), Graphics.LEFT | Graphics.TOP);
    }
    catch(Exception e){ }
  }



  private static void drawClipped(int spriteIndex, int width, int height, int x, int y, int frame)
  {
	  try{
    int index=spriteIndex, tempX=x, tempY=y, tempWidth=width, tempHeight=height, sourceX=frame*width, sourceY=0;
    // A row holds 256/width frames. With width 16, frame 20 is at sourceY 16, sourceX 64.
    if(frame>=TILESET_IMAGE_WIDTH/width)
    {
      sourceY=(frame/(TILESET_IMAGE_WIDTH/width))*height;
      sourceX=(frame%(TILESET_IMAGE_WIDTH/width))*width;
    }
    // Rows of sheet 4 past 256 pixels continue at the top of images[5].
    if(spriteIndex==4 && sourceY >= 256)
    {
      sourceY-=256;
      index=5;
    }
    if(x<0)
    {
      tempX=0;
      tempWidth=width+x;
    }
    else if(x+width>=240)
    {
      tempWidth=240-x;
    }

    // The top 8 pixels are never drawn into. For y=2 and height 16, the clip starts at y 8 and is
    // 10 high.
    if(y<8)
    {
      tempY=8;
      tempHeight=height-((8)-y);
    }
    else if(y+height>=240)
    {
      tempHeight=240-y;
    }
    // Nothing is drawn unless part of the frame falls within x 0..240 and y 8..240.
    if((x+width>0) && (x<240) && ((y+height)>(8)) && (y<240))
    {
      screenGraphics.setClip(state[0]+tempX, state[1]+tempY, tempWidth, tempHeight);
      screenGraphics.drawImage(images[index], (state[0]+x)-sourceX, (state[1]+y)-sourceY, Graphics.LEFT | Graphics.TOP);
    }
    }catch(Exception e){}
  }

  private void drawEntity(int character)
  {
    int frame=0;
    if(sprites[character][SI_HEALTH]==SPR_RLEVER)
    {
      frame=118+(state[40]%2);
    }
    else if(sprites[character][SI_HEALTH]==SPR_DOOR || sprites[character][SI_HEALTH]==SPR_KEY)
    {
      frame=121;
    }
    else if(sprites[character][SI_HEALTH]==SPR_KEY_END)
    {
      frame=123;
    }

    // The triggering flags are cleared here, so one trigger raises SI_HEIGHT by only 15, capped at
    // the type's column 6.
    if((sprites[character][SI_HEALTH]==SPR_KEY || sprites[character][SI_HEALTH]==SPR_KEY_END)
    && (isFlagSet(8)==1 || isFlagSet(scoreValues[0])==1 || isFlagSet(scoreValues[1])==1))
    {
      flags[0]&=~0x100L;
      flags[0]&=~(1L<<scoreValues[0] );
      flags[0]&=~(1L<<scoreValues[1] );

      sprites[character][SI_HEIGHT]+=15;
      if(sprites[character][SI_HEIGHT]>sprite[sprites[character][0]][6])
      {
        sprites[character][SI_HEIGHT]=(short)sprite[sprites[character][0]][6];
      }
    }

    int counter=sprites[character][SI_YPOS]+sprite[sprites[character][0]][5];
    boolean done=false;
    // Draws 16-pixel segments downward and snaps the last one so its bottom meets SI_FLOOR. At
    // least one segment is always drawn.
    do
    {
      if(counter+SPRITE_HEIGHT >= sprites[character][SI_FLOOR])
      {
        counter=sprites[character][SI_FLOOR]-SPRITE_HEIGHT;
        done=true;
      }
      drawClipped(4, SPRITE_WIDTH, SPRITE_HEIGHT, sprites[character][SI_XPOS], counter+8,frame);
      counter+=SPRITE_HEIGHT;
    }while(!done);
  }

  private void drawPanel(int panelWidth, int panelHeight, int panelX, int panelY)
  {
    screenGraphics.setClip(state[0], state[1], 240, 240);
    screenGraphics.setColor(0);
    // Panel sizes are in 8-pixel cells. A width of 10 is 80 pixels with a 64-pixel fill.
    screenGraphics.fillRect(state[0]+panelX+8, state[1]+panelY+8, ((panelWidth-2)<<3), ((panelHeight-2)<<3));
    int height=0;
    for(height=0; height<panelWidth-2; height++)
    {
      drawClipped(3, 8, 8, panelX+8+(height<<3), panelY, 8);
      drawClipped(3, 8, 8, panelX+8+(height<<3), panelY+((panelHeight-1)<<3), 8);
    }
    for(height=0; height<panelHeight-2; height++)
    {
      drawClipped(3, 8, 8, panelX, panelY+8+(height<<3), 11);
      drawClipped(3, 8, 8, panelX+((panelWidth-1)<<3), panelY+8+(height<<3), 11);
    }
    drawClipped(3, 8, 8, panelX, panelY, 14);
    drawClipped(3, 8, 8, panelX, panelY+((panelHeight-1)<<3), 16);
    drawClipped(3, 8, 8, panelX+((panelWidth-1)<<3), panelY, 15);
    drawClipped(3, 8, 8, panelX+((panelWidth-1)<<3), panelY+((panelHeight-1)<<3), 17);
  }

  private static void removeEntity(int character)
  {
    // state[24] counts live entities of types 51..58 and is never taken below 0.
    if(sprites[character][SI_HEALTH]>=SPR_RLEVER && sprites[character][SI_HEALTH]<=SPR_KEY_END && state[24]>0 )
    {
      state[24]--;
    }
    sprites[character][SI_HEALTH]=0;
  }

  private void setEntityType(int character, int health)
  {
    // The next type comes from the current type's row in the sprite table, at column health. The
    // checks below read the old type, so it is stored only at the end.
    int image=sprite[sprites[character][ SI_HEALTH]][health];
    if((((sprite[sprites[character][SI_HEALTH]][10]&0x10)==0)
      || ((sprite[image][10]&0x10)==0)
      || (sprite[sprites[character][SI_HEALTH]][3]!=sprite[image][3]))
      && ((image<=0) || (image>26 )) && (image!=112) && (image!=114))
    {
      if(sprites[character][SI_HEALTH]>=SPR_RLEVER && sprites[character][SI_HEALTH]<=SPR_KEY_END)
      {
        if((sprites[character][SI_HEALTH]==SPR_RLEVER
        || sprites[character][SI_HEALTH]==SPR_KEY_END
        || (sprites[character][SI_HEALTH]>=SPR_LLEVER
        && sprites[character][SI_HEALTH]<=SPR_LLEVER_END)) && state[24]>0)
        {
          state[24]--;
        }
      }
      else
      {
        sprites[character][SI_FLOOR]=0;
      }
    }
    // Types 1..26, 112 and 114 keep their SI_HEIGHT.
    if(((image<=0) || (image>26)) && (image!=112) && (image!=114))
    {
      sprites[character][SI_HEIGHT]=0;
    }
    if(sprites[character][SI_HEALTH]>=SPR_LLEVER
    && sprites[character][SI_HEALTH]<=SPR_LLEVER_END
    || sprites[character][SI_HEALTH]==SPR_DOOR)
    {
      pressKey(8);
    }
    sprites[character][SI_HEALTH]=(short)image;
  }



  private int spawnEntity(int x, int y, int entity)
  {
    // Slot 0 is never handed out, so returning 0 means every slot was full.
    int character=1;
    while(sprites[character][SI_HEALTH]>0)
    {
      character++;
      if(character==NUM_SPRITES)
      {
        character=-1;
        break;
      }
    }
    if(character==-1)
    {
      return 0;
    }
    sprites[character][0]=(short)entity;
    sprites[character][1]=(short)x;
    sprites[character][2]=(short)y;
    sprites[character][3]=0;
    sprites[character][4]=0;
    sprites[character][5]=1;
    sprites[character][6]=0;

    if(entity>=SPR_RLEVER && entity<=SPR_KEY_END)
    {
      state[24]++;
      sprites[character][4]=(short)(sprites[character][2]+32);
    }
    else if(entity==SPR_ROPE)
    {
      // For example, y=96 sets slot 3 to -20.
      sprites[character][3]-=(176-y)/4;
    }
    else if(entity >0 && entity<=26)
    {
      sprites[character][5]=1;
      // The start frame is half the frame list's length minus 4, and slot 3 is set to y minus that
      // frame's value.
      sprites[character][4]=(short)(animFrames[sprites[character][5]].length/2-1-3);
      sprites[character][3]=(short)(sprites[character][2]-animFrames[sprites[character][5]][sprites[character][4]]);
    }
    return character;
  }

  private static int collides(int character, int target)
  {
    int health, sourceX, sourceY, sourceWidth, sourceHeight, targetX, targetY, targetWidth, targetHeight;
    health=sprites[character][0];
    // Slot 0 gets a fixed 16x16 box offset by (8, 16).
    if(character==0)
    {
      sourceX=sprites[character][1]+8;
      sourceY=sprites[character][2]+16;
      sourceWidth=SPRITE_WIDTH;
      sourceHeight=SPRITE_HEIGHT;
    }
    else
    {
      // Other boxes are inset 2 pixels per 16 of size. A 32-wide type is inset 4 and checked as 24
      // wide.
      sourceX=sprites[character][1]+((sprite[health][4]/SPRITE_WIDTH)<<1);
      sourceY=sprites[character][2]+((sprite[health][5]/SPRITE_HEIGHT)<<1);
      sourceWidth=sprite[health][4]-(((sprite[health][4]/SPRITE_WIDTH)<<1)<<1);
      // For these types the box runs from 4 below the top down to SI_FLOOR.
      if(health==SPR_RLEVER || health==SPR_DOOR || health==SPR_KEY || health==SPR_KEY_END)
      {
        sourceX=sprites[character][1]+4;
        sourceY=sprites[character][2]+4;
        sourceWidth=sprite[health][4]-4;
        sourceHeight=sprites[character][SI_FLOOR]-(sprites[character][2]+4);
      }
      else if(health>=SPR_LLEVER && health<=SPR_LLEVER_END)
      {
        sourceHeight=(sprite[health][5]<<1)-(((sprite[health][5]/SPRITE_HEIGHT)<<1)<<1);
      }
      else
      {
        sourceHeight=sprite[health][5]-(((sprite[health][5]/SPRITE_HEIGHT)<<1)<<1);
      }
    }
    int offset=0;
    health=sprites[target][0];
    if(health >0 && health<=50)
    {
      offset=(sprite[health][4]/(TILE_WIDTH))<<1;
    }
    else
    {
      offset=(sprite[health][4]/SPRITE_WIDTH)<<1;
    }
    targetX=sprites[target][1]+offset;
    targetY=sprites[target][2]+offset;
    targetWidth=sprite[health][4]-(offset<<1);
    targetHeight=sprite[health][5]-(offset<<1);
    // The inequalities are strict, so boxes that only touch edges do not collide. The result is 1
    // for overlap, else 0.
    return (sourceX+sourceWidth>targetX
    && sourceX<targetX+targetWidth
    && sourceY+sourceHeight>targetY
    && sourceY<targetY+targetHeight) ? 1 : 0;
  }




}
