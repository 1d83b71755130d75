/*
 * Builds a map of layered object groups from a binary stream, then passes image setting, entry
 * lookup and ticking on to each layer in order. load reads the map name, the layer count and the
 * size in tiles. For each layer it then reads an optional row-major tile grid, its sprites, its
 * hit areas and its walls, and it closes the stream when done. Width and height are stored in
 * pixels.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class TileMap {


  public final int width;
  public final int height;
  
  public final ObjectGroup[] layers;
  
  public String name;
  
  
  private TileMap(String name, int tilesAcross, int tilesDown, int tileWidth, int tileHeight, ObjectGroup[] objgroups) {
    
    this.name = name;
    
    this.layers = objgroups;
    
    // Pixel size is tiles times tile size; 40 tiles of 16 pixels give 640.
    width  = tilesAcross * tileWidth;
    height = tilesDown   * tileHeight;
    
  }
  
  
  public static final TileMap load(InputStream bytesIn, final int tileWidth, final int tileHeight, final Stage stage, final Filter filter) throws IOException {
    
    DataInputStream in = (bytesIn instanceof DataInputStream) ? (DataInputStream)(bytesIn) : new DataInputStream(bytesIn);
    
    try {
      
      final String    tmname = in.readUTF();
  
      final ObjectGroup[] objgroups = new ObjectGroup[in.readInt()];

      final int       tilesAcross  = in.readInt();
      final int       tilesDown    = in.readInt();

      for (int finishedLayers=0; finishedLayers<objgroups.length; finishedLayers++) {
        
        ObjectGroup objgrp;
        
        final String layername = in.readUTF();

        short[][] tileData = null;
        // A false flag gives a layer without a tile grid, built with the other ObjectGroup
        // constructor.
        if (in.readBoolean()) {
          tileData = new short[tilesDown][tilesAcross];
        }

        if (tileData != null) {
          
          objgrp = new ObjectGroup(tileData, tilesAcross, tilesDown, tileWidth, tileHeight, layername);
          
          // Tiles are stored row by row, y outer and x inner, one short each.
          for (int y=0;  y<tilesDown;  y++)
            for (int x=0;  x<tilesAcross;  x++)
              objgrp.setTile(x, y, in.readShort());
          
        }
        else
          objgrp = new ObjectGroup(tilesAcross, tilesDown, tileWidth, tileHeight, layername);
        
        int spriteCount = in.readInt();
        for (int l=0;  l<spriteCount;  l++) {
          
          Sprite s;
          
          // Java evaluates arguments left to right, so the three ints and the label are read in
          // stream order. With a stage, the first int indexes stage.animations and that animation
          // is copied for this actor.
          if (stage == null)
            (s = new ImageSprite(in.readInt(), in.readInt(), in.readInt())).label = in.readUTF();
          else
            (s = new Actor(stage.animations[in.readInt()].copy(), in.readInt(), in.readInt())).label = in.readUTF();
          
          // A filter may replace a sprite or return null to drop it; a dropped sprite has still
          // been read from the stream.
          if (filter != null)
            if ((s = filter.filter(s)) == null)
              continue;
          
          objgrp.addActor(s);
          
        }
        
        // Hit areas and walls share one record layout of four ints and a name.
        int hitCount = in.readInt();
        for (int l=0;  l<hitCount;  l++)
          objgrp.addHit(new Hit(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readUTF()));
        
        hitCount = in.readInt();
        for (int l=0;  l<hitCount;  l++)
          objgrp.addWall(new Hit(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readUTF()));

        objgroups[finishedLayers] = objgrp;
        
      }

      return new TileMap(tmname, tilesAcross, tilesDown, tileWidth, tileHeight, objgroups);
      
    }
    
    finally {
      if (in != null)
        try { in.close(); } catch (IOException ignore) { }
    }
    
  }
  
  
  public final void setImages(Image[] images) {
    for (int i=0; i<layers.length; i++)
      layers[i].setImages(images);
  }
  
  
  /**
   * Returns true as soon as any layer reports an entry for the key code.
   */
  public final boolean hasEntryAt(int keycode) {
    for (int i=0; i<layers.length; i++)
      if (layers[i].hasEntryAt(keycode))
        return true;
    return false;
  }
  
  
  public final void tickAll() {
    for (int i=0; i<layers.length; i++)
      layers[i].tick();
  }
  
  
}
