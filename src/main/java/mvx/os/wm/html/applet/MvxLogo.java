/*
 * Animates a rotating globe of lit points, built from a character map, and switches to a small
 * shoot-the-invaders game on a special double click. init reads two optional hex colors and builds
 * a 256-entry palette that ramps from background to foreground. It wraps the int pixel buffer pix
 * in a MemoryImageSource image and turns the map into points on a sphere. A background thread
 * calls repaint about every 5 ms, and update then redraws pix in the current mode and draws the
 * image. Both modes start each frame by copying the blank pixClr over pix, then write palette
 * indices and call image.flush so the next drawImage sees the new pixels.
 */
package mvx.os.wm.html.applet;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/**
* MvxLogo.java - MVX-logo
*/
public class MvxLogo extends Applet implements Runnable, 
    MouseListener, KeyListener {
  private Thread thread;
  private int width,height;
  private Image image;  
  /**
   * Each entry is x,y,z on a sphere of radius 1 (text) or 0.85 (filler); it is never rotated in
   * place, because rotate writes the turned copy into tmpCoords each frame.
   */
  private double[][] coords;      // The complete "mass" that will be moved etc.
  private double[][] tmpCoords;   // temporary coordinate array to be drawn. 
  /**
   * Peak palette index of each point, reached when the point faces the viewer head on (z = -1).
   */
  private int[] coordCols;        // Color for each coordinate.

  /**
   * Also the next free slot: placeIt writes at this index and then increments it, so
   * coordCols[nrUsed] must be set before each placeIt call.
   */
  private int nrUsed=0;           // nr of coordinates
  /**
   * Palette indices 0..255, one per pixel in row-major order; the MemoryImageSource reads this
   * same array, so writes here show up after image.flush.
   */
  private int[] pix;              // pixel data
  /**
   * Never written after allocation, so it stays all index 0, the background color; copying it over
   * pix blanks the frame.
   */
  private int[] pixClr;           // cleared pixel data

  // Set Default values too - colors (black/white)

  int r1=0;          // background and foreground definitions. 
  int g1=0;          // defaults are black-BackG and white-FG. 
  int b1=0;          // They can be changed by the BGCOLOR and FGCOLOR params. 
  int r2=255;
  int g2=255;
  int b2=255;

  /**
   * Order matters: the size must be known before the buffers are sized, the colors must be parsed
   * before createImage builds the palette from them, and mapMaps must run before the first render
   * reads tmpCoords.
   */
  public void init(){
    width=getSize().width; height=getSize().height; // get the size.
    getParam(); 
    createImage();
    mapMaps();
    addMouseListener(this);
    addKeyListener(this);
  }

  /**
   * Each color is replaced only when its parameter parses; a missing or malformed value keeps the
   * black/white defaults.
   */
  private void getParam(){
    // Background color first...
    int[] bgrnd=parseColor(getParameter("BGCOLOR")); // Read in color for bg.
    if(bgrnd!=null){
      r1=bgrnd[0]; g1=bgrnd[1]; b1=bgrnd[2]; 
    }
    // now the foreground color...
    int[] fgrnd=parseColor(getParameter("FGCOLOR")); // Read in color for fg.
    if(fgrnd!=null){
      r2=fgrnd[0]; g2=fgrnd[1]; b2=fgrnd[2]; 
    }
  }

  /**
   * Converts six hex digits into {red, green, blue}, each 0..255; lowercase is accepted by
   * uppercasing, and any other length or character gives null. Example: "336699" gives 3*16+3=51,
   * 6*16+6=102, 9*16+9=153.
   */
  private int[] parseColor(String col){ // We recieve something like 336699 hex.
    if(col==null || col.length()!=6){            // check length.......
      return null;                               // ..... and null's.
    }
    col=col.toUpperCase();  // uppercase letters.
    int[] vals=new int[6]; // digit values.
    for(int i=0;i<6;i++){
      char c=col.charAt(i);
      if( !((c>='0' && c<='9') || (c>='A' && c<='F')) ){ // range.
        return null;
      }
      if(c>='0' && c<='9'){ // Digit?
        vals[i]=c-'0';
      }
      else{ // Letter?
        vals[i]=c-'A'+10;
      }
    }
    int[] rgb=new int[3]; // now how about the colors!
    for(int i=0;i<3;i++){
      // Digits pair up per channel, high digit first: channel i uses digits 2i and 2i+1.
      rgb[i]=vals[i*2]*16+vals[i*2+1];
    }
    return rgb;
  }

  /**
   * Builds an 8-bit indexed image over pix, so the render code writes brightness indices rather
   * than RGB values.
   */
  private void createImage(){
    byte[] r=new byte[256]; // ect. use colors requested.
    byte[] g=new byte[256];
    byte[] b=new byte[256];
    for(int i=0;i<256;i++){
      // Linear ramp from the background at index 0 toward the foreground; from black to white,
      // index 128 gives 255*128/256=127 and index 255 gives 254. The byte cast turns values above
      // 127 negative, and IndexColorModel reads them back as unsigned.
      r[i]=(byte)(r1+(r2-r1)*i/256);
      g[i]=(byte)(g1+(g2-g1)*i/256);
      b[i]=(byte)(b1+(b2-b1)*i/256);
    }
    IndexColorModel icm=new IndexColorModel(8,256,r,g,b);
    pix=new int[width*height];                     // Create pixel array.
    pixClr=new int[width*height];                  // Create pixel array.
    MemoryImageSource mis=new MemoryImageSource(width,height,icm,pix,0,width);
    // This is the one-argument Component.createImage(ImageProducer), not the private no-argument
    // method above, so nothing recurses.
    image=createImage(mis);
  }

  double angY=0.0;    // y-rotation.
  double angZ=0.0;    // z-rotation.

  //--------------------------------------------------------------------------
  // Do the rendering.
  //
  private void render(){
    // The angles only grow; since rotate always starts from the untouched coords, each frame is a
    // fresh rotation and rounding errors don't build up.
    rotate(angY,angZ);          // Rotate the coordinates.
    angY+=0.025;                // Adjust rotation.
    angZ+=0.021;
    // Clears the previous frame; without it every past position would stay lit.
    System.arraycopy(pixClr,0,pix,0,pix.length);
    // Maps the range -1..1 into the image with a 2-pixel margin; for width 100, scaleX is 48 and
    // offsetX 50, so x=-1 lands at column 2 and x=1 at column 98.
    double scaleX=((double)width-4)/2;     // Scale the size.
    double offsetX=(double)width/2;        // Offset in width.
    double scaleY=((double)height-4)/2;     // Scale the size.
    double offsetY=(double)height/2;         // Offset in height.
    // First the points at the back, dimmed.
    for(int i=0;i<nrUsed;i++){
      // Points with z of zero or more are on the far side and get the fixed dim index 100; they
      // are drawn first so the front pass can overwrite them.
      if(tmpCoords[i][2]>=0){
        int col=100;
        int x=(int)(tmpCoords[i][0]*scaleX+offsetX);
        int y=(int)(tmpCoords[i][1]*scaleY+offsetY);
        int pos=y*width+x;
        pix[pos]=col;
      }
    }
    // now the shades on the ones in front.
    for(int i=0;i<nrUsed;i++){
      if(tmpCoords[i][2]<0){
        // Brightness grows with closeness: z=-1 with coordCols 255 gives 255 and z=-0.5 gives 127.
        // The four neighbours get half of that only where they are darker, which gives a soft halo
        // that never dims a brighter neighbour.
        int col=(int)(-tmpCoords[i][2]*coordCols[i]);
        int col2=col/2;
        int x=(int)(tmpCoords[i][0]*scaleX+offsetX);
        int y=(int)(tmpCoords[i][1]*scaleY+offsetY);
        int pos=y*width+x;
        pix[pos]=col;
        if(pix[pos+1]<col2)pix[pos+1]=col2;
        if(pix[pos-1]<col2)pix[pos-1]=col2;
        if(pix[pos+width]<col2)pix[pos+width]=col2;
        if(pix[pos-width]<col2)pix[pos-width]=col2;
      }
    }
    // Makes the image drop its cached pixels so the next drawImage in update rebuilds it from pix.
    image.flush();
  }

  /**
   * Toggled only by switchMode; the key handlers ignore input while it is 0.
   */
  private int renderMode=0;     // 0 = globe. 1 = "invaders".

  //--------------------------------------------------------------------------
  // Update.
  //
  public void update(Graphics g){
    // Overrides Component.update, which would clear the area before painting; drawing the image
    // straight over the old one avoids that flicker.
    if(renderMode==0)render(); else renderInvade();
    g.drawImage(image,0,0,null);
  }

  //--------------------------------------------------------------------------
  // Start to run.
  //
  public void start(){
    // Only one animation thread exists at a time; stop clears the reference so a later start makes
    // a new one.
    if(thread==null){
      thread=new Thread(this);
      thread.start();
    }
  }

  //--------------------------------------------------------------------------
  // Stop running.
  //
  public void stop(){
    if(thread!=null){
      thread.stop();
      thread=null;
    }
  }

  //--------------------------------------------------------------------------
  // Run - call repaint.
  //
  public void run(){
    // Loops until stop() ends the thread; each repaint only asks AWT to call update, and requests
    // that come faster than frames are drawn may be merged.
    while(true){
      repaint();
      try{Thread.sleep(5);}catch(InterruptedException e){}
    }
  }

  //--------------------------------------------------------------------------
  // Map the arrays. 
  // 
  private void mapMaps(){
    // Count A X in a text array, then do some calculations. 
    int xs=textMap[0].length(); 
    // The first row's length sets the column count, so every row must be at least that long for
    // the charAt calls below.
    int ys=textMap.length;
    // Sized for one point per map cell; the filler points added below take slots from this same
    // array.
    coords=new double[xs*ys][3];
    coordCols=new int[xs*ys];
    // Loop through the text and put as lines.
    for(int y=0;y<ys;y++){
      for(int x=0;x<xs;x++){
        // Blank cells produce no point; 'A' and 'X' cells both do, with the same brightness.
        if(textMap[y].charAt(x)==' ')continue;
        // Rows map to a latitude band from -20 degrees at the top row up to just under +20; with
        // ys=22, row 0 gives -20 and row 21 about 18.2. Columns span the full 360 degrees of
        // longitude, so the text runs once around the globe.
        double zDeg=(y-(double)ys/2.)*40./(double)ys;
        double zRad=zDeg*Math.PI/180.;
        double yDeg=x*360./(double)xs;
        double yRad=yDeg*Math.PI/180.;
        if(textMap[y].charAt(x)=='A')coordCols[nrUsed]=255;
        else                         coordCols[nrUsed]=255;
        // Radius 1 puts the text on the outer shell.
        placeIt(zRad,yRad,1.0);
      }
    }
    // 300 points at random angles on a shell of radius 0.85 fill the inside; they differ on every
    // load.
    for(int i=0;i<300;i++){  // Random points on an inner sphere. 
      double randZRad=Math.random()*Math.PI*2;
      double randYRad=Math.random()*Math.PI*2;
      coordCols[nrUsed]=255;
      placeIt(randZRad,randYRad,0.85);
    }
    // Sized to the points actually placed, so rotate and render only touch filled slots.
    tmpCoords=new double[nrUsed][3];
  }

  // Helper for above. Transform a coordinate.

  private void placeIt(double zRad, double yRad, double scale){
    // Starts from the vector (scale,0,0), turns it by zRad about the z axis and then by yRad about
    // the y axis, and stores the result at slot nrUsed; the length stays scale. Example: zRad=0
    // and yRad=0 give (-scale,0,0), the sign coming from the minus on the cos term.
    double vx=scale;
    double vy=0;
    double vz=0;
    coords[nrUsed][1]=vy*Math.cos(zRad)+vx*Math.sin(zRad);
    vx=vy*Math.sin(zRad)-vx*Math.cos(zRad); // tmp: sw y and x..
    coords[nrUsed][0]=vx*Math.cos(yRad)+vz*Math.sin(yRad);
    coords[nrUsed][2]=vx*Math.sin(yRad)-vz*Math.cos(yRad);
    nrUsed++;
  }

  /**
   * Fills tmpCoords from coords by turning each point angleY about the y axis and then angleZ
   * about the z axis. coords stays unchanged, and each point keeps its distance from the centre,
   * so render's -1..1 scaling still holds.
   */
  private void rotate(double angleY, double angleZ){
    for(int i=0;i<nrUsed;i++){ // First Y, second Z.
      double rx=coords[i][0]*Math.cos(angleY)+coords[i][2]*Math.sin(angleY);
      double rz=coords[i][0]*Math.sin(angleY)-coords[i][2]*Math.cos(angleY);
      double ry=coords[i][1];
      tmpCoords[i][0]=rx*Math.cos(angleZ)+ry*Math.sin(angleZ);
      tmpCoords[i][1]=rx*Math.sin(angleZ)-ry*Math.cos(angleZ);
      // The z turn leaves depth alone, so rz is the depth that render uses to split back from
      // front.
      tmpCoords[i][2]=rz;
    }
  }
  
  /**
   * Each row is one latitude band, top row first; any non-blank character becomes a point and
   * spaces stay empty.
   */
  private String[] textMap={
        "                                                                                                                                 AAAAAA                                   ",
        "                                                                                                                              AAAXXXXXXXXX                                ",
        "                                                                                                                             AXXXXXXXXXXXXX                               ",
        "AA  AAAAAA     AAAAAAA           AXXXX      AAAA    AXXX      AAAAA      AAAA    AAAA                                       AXXXXXXXX    AXX                              ",
        "AX AXXXXXXX   AXXXXXXXXX       AXXXXXXXX    AXXX    AXXX    AAXXXXXXX    AXXX    AXXX                                      AXXXXXXXXX    AXXX                             ",
        "AXAXXXXXXXXX AXXXXXXXXXXX     AXXXXXXXXXX   AXXXX  AXXXX   AXXXXXXXXXX   AXXX    AXXX                                     AXXXXXXXXXX    AXXXX                            ",
        "AXXXXXXXXXXXAXXXXXXXXXXXX     AXXXXXXXXXX    XXXX  AXXX    AXXXXXXXXXX   AXXX    AXXX                                     AXXXXXXXXXX    AXXXX                            ",
        "AXXXXXXXXXXXXXXXXXXXXXXXXX   AXXXXX XXXXXX   XXXX  AXXX   AXXXXX XXXXXX   XXXX  AXXX                                      AXXXXXXX    AAAAXXXX                            ",
        "AXXXXXX XXXXXXXXXX XXXXXXX   AXXXX   XXXXX   XXXX  AXXX   AXXXX   XXXXX   XXXX  AXXX                                     AXXXXXXXX    AXXXXXXXX                           ",
        "AXXXX     XXXXXX     XXXXX   AXXX     AXXX    XXXAAXXX    AXXX     XXXX   XXXXAAXXXX                                     AXXXXXXXX    AXXXXXXXX                           ",
        "AXXX       AXXX       AXXX   AXXX     AXXX    XXXXXXXX  AAAXXXXXXXXXXXX   XXXXXXXXXX                                     AXXXXXXXX    AXXXXXXXX                           ",
        "AXXX       AXXX       AXXX   AXXX     AXXX    XXXXXXXX AXXXXXXXXXXXXXXX    AXXXXXXX                                      AXXXXXXXX    AXXXXXXXX                           ",
        "AXXX       AXXX       AXXX   AXXX     AXXX     XXXXXX     AXXX             AXXXXXXX                                      AXXXXXXXX    AXXXXXXXX                           ",
        "AXXX       AXXX       AXXX   AXXXX   AXXXX     XXXXXX     AXXXX    XXXX   AXXX  XXXX                                     AXXXXXXXX    AXXXXXXXX                           ",
        "AXXX       AXXX       AXXX   AXXXXX AXXXXX     XXXXXX     AXXXXX  XXXXX   AXXX  AXXX                                      AXXXXXXX    AXXXXXXX                            ",
        "AXXX       AXXX       AXXX    XXXXXAXXXXX       XXXX       AXXXXXXXXXX   AXXX    AXXX                                     AXXXXXXX    AXXXXXXX                            ",
        "AXXX       AXXX       AXXX    XXXXXXXXXXX       XXXX       AXXXXXXXXXX   AXXX    AXXX                                     AXXXXXXX    AXXXXXXX                            ",
        "AXXX       AXXX       AXXX     XXXXXXXXX        XXXX        XXXXXXXXX    AXXX    AXXX                                      XXXXXXX    AXXXXXX                             ",
        "AXXX       AXXX       AXXX       XXXXX          XXXX          XXXXX      AXXX    AXXX                                       XXXXXX    AXXXXX                              ",
        "                                                                                                                             XXXXXAAAAAXXXX                               ",
        "                                                                                                                              XXXXXXXXXXXX                                ",
        "                                                                                                                                 XXXXXX                                   "
        };

  /**
   * Only flips the view; invaderMode, score and lives are kept, so switching back resumes the same
   * game, and the first switch finds mode 0, which sets everything up.
   */
  private void switchMode(){
    if(renderMode==0)renderMode=1;
    else             renderMode=0;
  }

  //--------------------------------------------------------------------------
  // Here starts the Invader game - horrible code honestly!
  //
  private int counter=0;        // Count animations.
  /**
   * renderInvade moves through these states: 0 and 2 reset and fall into 1, killing the last
   * invader gives 2, die gives 4, 4 ends in 2 or 3, and 3 returns to 0 after 300 frames.
   */
  private int invaderMode=0;    // 0 = init all variables etc., 1 = ingame, 2 = new wave, 3 = gameover, 4 = HIT
  private final int nrX=6;      // Nr of invaders x (width).
  private final int nrY=4;      // Nr of invaders y (height).
  private final int nrInvaders=nrX*nrY; // Nr of invaders overall.
  private final double invWidth=0.6;    // Part of screen width used.
  private final double invHeight=0.4;   // Part of screen height used.
  /**
   * Speeds are fractions of the width per frame; at startSpeed the grid needs about 3333 frames to
   * cross the screen, and speedInc is the extra added in proportion to the share of the wave
   * already killed.
   */
  private final double startSpeed=0.0003;
  private final double speedInc=0.005;
  private int invLeft=0;        // Nr of invaders left. 
  private double lvlSpd;        // Level speed. 
  int level=0;                  // Current level nr.
  int lives;                    // Lives in ship.
  /**
   * Top-left reference point of the grid as fractions of width and height; each invader sits at a
   * fixed offset from it.
   */
  double invX=0.0;              // invader x and y move (reference point).
  double invY=0.0;
  double moveInv=0.0001;        // Invader speed (constantly changing).
  private static final int INV_MAXSHOTS=3; // Max shots of invaders allowed.
  /**
   * Each row is {x, y} as fractions of the size; a negative x marks a free slot.
   */
  double[][] invShots=new double[INV_MAXSHOTS][2]; // Invaders shots.
  int nrInvShots=0;             // Nr of invader shots active.
  int score=0;                  // Score (points).
  boolean shotActive=false;     // Is the shot active.
  double shotX,shotY;           // Shot x and y - only 1 is allowed...
  /**
   * Indexed [column][row]; true while that invader is alive.
   */
  boolean[][] invaders=new boolean[nrX][nrY]; // Invaders.
  /**
   * Ship centre as a fraction of the width.
   */
  double ship=0.1;              // Ship position (left). Only move in x .. 
  /**
   * Pixel row of the ship; mode 0 resets it to height-7.
   */
  int playerY=10;               // Player Y (distance from under and top).

  /**
   * Runs one frame of the game, advancing the invaderMode state and drawing into pix. Positions
   * are kept as fractions of the applet size and turned into pixels every frame, so all hit boxes
   * are measured in pixels.
   */
  private void renderInvade(){

    //--------------- Set modes etc.
    if(invaderMode==0 || invaderMode==2){   // restart
      for(int x=0;x<nrX;x++)for(int y=0;y<nrY;y++)invaders[x][y]=true;
      for(int i=0;i<INV_MAXSHOTS;i++)invShots[i][0]=-1;
      nrInvShots=0;
      shotActive=false;
      invX=0.1; invY=0.1;                    // start at 10% in x,y.
      // Only a full restart clears lives, level and score; a new wave in mode 2 keeps them,
      // including after a lost life.
      if(invaderMode==0){
        playerY=height-7;                    // start - almost under.
        lives=2; level=0; score=0;
      }
      // Each level starts faster: level 2 gives 0.0003+0.0010=0.0013.
      lvlSpd=startSpeed+0.0005*(double)level;
      moveInv=lvlSpd;
      invaderMode=1;
      invLeft=nrInvaders;
    }

    System.arraycopy(pixClr,0,pix,0,pix.length);

    if(invaderMode==1 || invaderMode==4){     // ingame, hit.
      int px=(int)((double)width*ship);
      int py=playerY;
      if(invaderMode==1){
        if(dir!=0){
          // dir 1 moves left and dir 2 right, by 1% of the width per frame; the move is dropped if
          // it would bring the ship within 4 pixels of an edge.
          double shadd=dir==1?-0.01:+0.01;
          int npx=(int)((double)width*(ship+shadd));
          if(npx>4 && npx<width-4){
            ship+=shadd;
            px=npx;
          }
        }
        // fire becomes 1 on key press and 2 once this frame has handled it. keyReleased clears
        // only a 2, so holding the key fires once and a tap shorter than a frame still fires. Only
        // one player shot is in flight at a time.
        if(fire==1){
          if(!shotActive){
            shotActive=true;
            shotX=ship;
            // The shot starts 3 pixels above the ship's row.
            shotY=(double)(playerY-3)/(double)height;
          }
          fire=2;
        }
      }
      int shx=0;
      int shy=0;
      if(shotActive){
        // Player shots climb 1% of the height per frame and vanish once within 3 pixels of the
        // top.
        shotY-=0.01;
        shy=(int)(shotY*height);
        if(shy<3)shotActive=false;
        shx=(int)(shotX*(double)width);
      }
      // Check shots. 
      for(int i=0;i<INV_MAXSHOTS;i++){
        // Invader shots fall 0.5% of the height per frame and free their slot past 95% of the
        // height.
        double xx=invShots[i][0];
        if(xx<0)continue;
        double yy=invShots[i][1];
        yy+=0.005;
        if(yy>0.95){
          invShots[i][0]=-1;
          nrInvShots--;
        }
        else{
          invShots[i][1]=yy;
          int x=(int)(xx*width);
          int y=(int)(yy*height);
          renderInvShot(x,y);
          // hitTest with ship.
          if(px>x-5 && px<x+5){
            if(py<y+5){
              die();
            }
          }
        }
      }
      // go through and render invaders. 
      boolean changeDir=false;
      for(int x=0;x<nrX;x++){
        for(int y=0;y<nrY;y++){
          if(invaders[x][y]){
            // Invaders are spread over 60% of the width and 40% of the height: with 6 columns,
            // column x sits at invX+0.1*x, so at invX=0.1 column 5 is at 0.6.
            double xpd=invX+(double)x*invWidth/nrX;
            double ypd=invY+(double)y*invHeight/nrY;
            int xp=(int)(width*xpd);
            int yp=(int)(height*ypd);
            // hitTest shot.
            if(shotActive){
              // Offsets of -2..2 pixels on both axes from the invader's centre count as a hit.
              if(shx>xp-3 && shx<xp+3){
                if(shy>yp-3 && shy<yp+3){
                  invaders[x][y]=false;
                  shotActive=false;
                  // Speed rises with the share already killed, computed before invLeft drops: the
                  // first kill of a wave (invLeft 24) gives lvlSpd, and with 12 left it gives
                  // lvlSpd+0.0025. The current direction sign is kept.
                  double newSpd=lvlSpd+speedInc*(nrInvaders-invLeft)/nrInvaders;
                  moveInv=moveInv>0.0?newSpd:-newSpd;
                  System.out.println("SPD: "+(int)(moveInv*10000.0));
                  // Each kill scores 10 plus 5 per level, so 10 on the first level.
                  score+=(10+level*5);
                  invLeft--;
                  if(invLeft==0){
                    invaderMode=2; // new level.
                    level++;
                    // Leaves the frame at once; the next call sees mode 2 and sets up the next
                    // wave.
                    return;
                  }
                  // Skips collision, drawing and firing for the invader just destroyed.
                  continue;
                }
              }
            } 
            // hitTest ship.
            if(yp>playerY || (px>xp-5 && px<xp+5)){
              if(py<yp+5){
                die();
              }
            }
            // changeDirection.
            if(!changeDir && (xp>=width-5 || xp<5))changeDir=true;
            // Render.
            renderInvader(xp,yp);
            // Each live invader gets a chance to fire, so fuller grids fire more often.
            addInvaderShot(xpd,ypd);
          }
        }
      }
      if(changeDir){ // Change dir. 
        // Drops the grid by 5% of the height and reverses its horizontal speed.
        invY+=0.05;
        moveInv=-moveInv;
      }  
      // The grid stays still while the ship explodes.
      if(invaderMode==1)invX+=moveInv;
      // hit/die
      if(invaderMode==4){
        renderShipExpl(px,py,counter); // rendering of explosion of ship.
        // counter runs from 0 to 100, so the explosion lasts 101 frames; then one life is used,
        // and a negative count ends the game. Starting with 2 lives gives three ships in total.
        if(counter++>=100){
          lives--;
          if(lives<0){
            counter=0;
            invaderMode=3;
          }
          else invaderMode=2;
        }
      }
      else renderShip(px,py);                 // render ship.
      if(shotActive)renderShot(shx,shy);      // render shot.
      renderLevel();                          // render level.
      renderLives();                          // render lives.
      renderScore();                          // render score.
    }
    else if(invaderMode==3){   // this is game over mode.
      // The score shows for 10 frames and hides for 10; after 300 frames mode 0 starts a fresh
      // game.
      if((++counter)%20<10)renderScore();     // blink the score.
      if(counter>=300)invaderMode=0;
    }
    image.flush();
  }
  
  /**
   * Starts the explosion; further hits during mode 4 return early, so the explosion counter is not
   * restarted.
   */
  private void die(){
    if(invaderMode==4)return;
    counter=0;
    invaderMode=4;
  }

  /**
   * Fires with probability lim per call: 0.003 while 3 or more invaders remain and 0.02 for the
   * last two. It skips when more shots are in flight than invaders remain or than INV_MAXSHOTS,
   * and it uses the first free slot, doing nothing if none is free. Example: 24 invaders calling
   * once each give about 0.07 new shots per frame.
   */
  private void addInvaderShot(double x, double y){  // add an invader shot.
    double lim=invLeft<3?0.02:0.003;
    if(nrInvShots>invLeft || nrInvShots>INV_MAXSHOTS || Math.random()>lim)return;
    for(int i=0;i<INV_MAXSHOTS;i++){
      if(invShots[i][0]<0){
        invShots[i][0]=x;
        invShots[i][1]=y;
        nrInvShots++;
        return;
      }
    }
  }

  /**
   * Draws the five lowest decimal digits, least significant first, each 5 pixels left of the one
   * before, on row height-3; the higher digits of a score over 99999 are not shown.
   */
  private void renderScore(){ 
    int sc=score;
    for(int i=0;i<5;i++){
      renderNumber(sc%10,height-i*5-5,height-3);
      sc/=10;
    }
  }

  /**
   * Shows level+1 as two digits; renderNumber draws nothing for values above 9, so from the
   * hundredth level on the tens place is blank.
   */
  private void renderLevel(){
    int l=level+1;
    renderNumber(l%10,width-5,3);
    renderNumber(l/10,width-10,3);
  }
  
  /**
   * One 7-pixel marker per remaining life near the bottom, starting at x=5 and stepping 5 pixels
   * to the right.
   */
  private void renderLives(){    // renders lives count.
    int y=height-3;
    for(int i=0;i<lives;i++){
      int x=5+5*i;
      pixAt(x  ,y-1,255);
      pixAt(x-1,y  ,255);
      pixAt(x  ,y  ,255);
      pixAt(x+1,y  ,255);
      pixAt(x-1,y+1,255);
      pixAt(x  ,y+1,255);
      pixAt(x+1,y+1,255);
    }
  }

  /**
   * Draws a digit 3 pixels wide and 5 tall centred on (x,y); the values 100, 128 and 200 are
   * dimmer pixels that soften corners and diagonals. Values outside 0..9 draw nothing.
   */
  private void renderNumber(int num, int x, int y){
    switch(num){    // 3 * 5 pixel digits.
      case 0:  pixAt(x-1,y-2,128); pixAt(x  ,y-2,255); pixAt(x+1,y-2,128);
               pixAt(x-1,y-1,255);                      pixAt(x+1,y-1,255);   
               pixAt(x-1,y  ,255);                      pixAt(x+1,y  ,255);   
               pixAt(x-1,y+1,255);                      pixAt(x+1,y+1,255);   
               pixAt(x-1,y+2,128); pixAt(x  ,y+2,255); pixAt(x+1,y+2,128);   
               break;
      case 1:  pixAt(x  ,y-2,200);                                            
               pixAt(x-1,y-1,200); pixAt(x  ,y-1,255);                        
                                   pixAt(x  ,y  ,255);                        
                                   pixAt(x  ,y+1,255);                        
               pixAt(x-1,y+2,128); pixAt(x  ,y+2,255); pixAt(x+1,y+2,128);   
               break; 
      case 2:  pixAt(x-1,y-2,128); pixAt(x  ,y-2,255); pixAt(x+1,y-2,128);
               pixAt(x-1,y-1,255);                      pixAt(x+1,y-1,255);
                                   pixAt(x  ,y  ,200); pixAt(x+1,y  ,200);
               pixAt(x-1,y+1,200); pixAt(x  ,y+1,200);
               pixAt(x-1,y+2,255); pixAt(x  ,y+2,255); pixAt(x+1,y+2,255); 
               break;
      case 3:  pixAt(x-1,y-2,128); pixAt(x  ,y-2,255); pixAt(x+1,y-2,128);
               pixAt(x-1,y-1,200); pixAt(x+1,y-1,255); 
                                   pixAt(x  ,y  ,200); pixAt(x+1,y  ,200);
               pixAt(x-1,y+1,200); pixAt(x+1,y+1,255); 
               pixAt(x-1,y+2,128); pixAt(x  ,y+2,255); pixAt(x+1,y+2,128);
               break;
      case 4:  pixAt(x-1,y-2,255);                      pixAt(x+1,y-2,255);
               pixAt(x-1,y-1,255);                      pixAt(x+1,y-1,255);
               pixAt(x-1,y  ,255); pixAt(x  ,y  ,255); pixAt(x+1,y  ,255);
                                   pixAt(x+1,y+1,255);
                                   pixAt(x+1,y+2,255);
               break;
      case 5:  pixAt(x-1,y-2,255); pixAt(x  ,y-2,255); pixAt(x+1,y-2,255);
               pixAt(x-1,y-1,255); 
               pixAt(x-1,y  ,255); pixAt(x  ,y  ,255); pixAt(x+1,y  ,128);
                                   pixAt(x+1,y+1,255); 
               pixAt(x-1,y+2,255); pixAt(x  ,y+2,255); pixAt(x+1,y+2,128);
               break;
      case 6:  pixAt(x-1,y-2,128); pixAt(x  ,y-2,255); pixAt(x+1,y-2,128);
               pixAt(x-1,y-1,255);
               pixAt(x-1,y  ,255); pixAt(x  ,y  ,255); pixAt(x+1,y  ,128);
               pixAt(x-1,y+1,255); pixAt(x+1,y+1,255);
               pixAt(x-1,y+2,128); pixAt(x  ,y+2,255); pixAt(x+1,y+2,128);
               break;
      case 7:  pixAt(x-1,y-2,255); pixAt(x  ,y-2,255); pixAt(x+1,y-2,255);
                                   pixAt(x  ,y-1,100); pixAt(x+1,y-1,200);
                                   pixAt(x  ,y  ,200); pixAt(x+1,y  ,100);
                                   pixAt(x  ,y+1,255);
               pixAt(x-1,y+2,100); pixAt(x  ,y+2,200);
               break;
      case 8:  pixAt(x-1,y-2,128); pixAt(x  ,y-2,255); pixAt(x+1,y-2,128);
               pixAt(x-1,y-1,255); pixAt(x+1,y-1,255);
               pixAt(x-1,y  ,100); pixAt(x  ,y  ,255); pixAt(x+1,y  ,100);
               pixAt(x-1,y+1,255); pixAt(x+1,y+1,255);
               pixAt(x-1,y+2,128); pixAt(x  ,y+2,255); pixAt(x+1,y+2,128);
               break;
      case 9:  pixAt(x-1,y-2,128); pixAt(x  ,y-2,255); pixAt(x+1,y-2,128);
               pixAt(x-1,y-1,255); pixAt(x+1,y-1,255);
               pixAt(x-1,y  ,128); pixAt(x  ,y  ,255); pixAt(x+1,y  ,255);
                                   pixAt(x+1,y+1,255);
               pixAt(x-1,y+2,128); pixAt(x  ,y+2,255); pixAt(x+1,y+2,128);
               break;

    }
  }
  
  /**
   * A small zigzag 3 pixels square centred on (x,y).
   */
  private void renderInvShot(int x, int y){
    pixAt(x-1,y-1,128); pixAt(x,y-1,255); 
    pixAt(x  ,y  ,255); pixAt(x+1,y,128); 
    pixAt(x-1,y+1,128); pixAt(x,y+1,255);
  }

  private void renderShot(int x, int y){
    pixAt(x,y-1,255); pixAt(x,y,255); pixAt(x,y+1,255);
  }

  /**
   * 7 pixels wide at the base, with the tip two rows above (x,y).
   */
  private void renderShip(int x, int y){
    pixAt(x  ,y-2,255);
    pixAt(x-2,y-1,255); pixAt(x-1,y-1,255); pixAt(x  ,y-1,255); pixAt(x+1,y-1,255); pixAt(x+2,y-1,255);
    pixAt(x-3,y  ,255); pixAt(x-2,y  ,255); pixAt(x-1,y  ,255); pixAt(x  ,y  ,255); pixAt(x+1,y  ,255); pixAt(x+2,y  ,255); pixAt(x+3,y  ,255);
    pixAt(x-3,y+1,255); pixAt(x-2,y+1,255); pixAt(x-1,y+1,255); pixAt(x  ,y+1,255); pixAt(x+1,y+1,255); pixAt(x+2,y+1,255); pixAt(x+3,y+1,255);
  }
  
  /**
   * Redraws the ship with each pixel pushed outward by frame/4, frame/3 or frame/2 depending on
   * its distance from the centre, and dims it as 255-2*frame, so frame 100 gives 55. It uses
   * _pixAt because the spreading pixels can pass the side edges.
   */
  private void renderShipExpl(int x, int y, int frame){
    int shade=255-frame*2;
    int off3=frame/2;
    int off2=frame/3;
    int off1=frame/4;
    _pixAt(x         ,y-2-off2,shade);
    _pixAt(x-2-off2,y-1-off1,shade); _pixAt(x-1-off1,y-1-off1,shade); _pixAt(x  ,y-1-off1,shade); _pixAt(x+1+off1,y-1-off1,shade); _pixAt(x+2+off2,y-1-off1,shade);
    _pixAt(x-3-off3,y       ,shade); _pixAt(x-2-off2,y       ,shade); _pixAt(x-1-off1,y       ,shade); _pixAt(x  ,y       ,shade); _pixAt(x+1+off1,y       ,shade); _pixAt(x+2+off2,y       ,shade); _pixAt(x+3+off3,y       ,shade);
    _pixAt(x-3-off3,y+1+off1,shade); _pixAt(x-2-off2,y+1+off1,shade); _pixAt(x-1-off1,y+1+off1,shade); _pixAt(x  ,y+1+off1,shade); _pixAt(x+1+off1,y+1+off1,shade); _pixAt(x+2+off2,y+1+off1,shade); _pixAt(x+3+off3,y+1+off1,shade);
  }

  private void renderInvader(int x, int y){
    pixAt(x  ,y-2,255); pixAt(x-1,y-2,128);                        pixAt(x+1,y-2,128);
    pixAt(x-2,y-1,128); pixAt(x-1,y-1,255); pixAt(x  ,y-1,255); pixAt(x+1,y-1,255); pixAt(x+2,y-1,128);
    pixAt(x-2,y  ,255);                     pixAt(x  ,y  ,255);                     pixAt(x+2,y  ,255);
    pixAt(x-2,y+1,255); pixAt(x-1,y+1,255); pixAt(x  ,y+1,255); pixAt(x+1,y+1,255); pixAt(x+2,y+1,255);
    pixAt(x-2,y+2,255); pixAt(x  ,y+2,255);                     pixAt(x+2,y+2,255);
  }
  
  /**
   * Drops any pixel outside the image, where pixAt would let an x past an edge spill onto the next
   * or previous row.
   */
  private final void _pixAt(int x, int y, int val){
    if(x>=0 && x<width){
    if(y>=0 && y<height)pixAt(x,y,val);
    }
  }
  
  /**
   * Writes one palette index; only positions outside the whole array are dropped, through the
   * caught exception.
   */
  private final void pixAt(int x, int y, int val){
    try{pix[x+y*width]=val;}
    catch(Exception e){}    // Pixels outside the array are ignored.
  }
  
  int dir=0;        // direction of ship-movement. 1 = left, 2 = right.
  /**
   * 0 idle, 1 pressed and not yet used, 2 used by renderInvade and waiting for release.
   */
  int fire=0;       // firing due.

  //--------------------------------------------------------------------------
  // These must be implemented too.
  //

  public void keyPressed(KeyEvent ke){
    // Keys are ignored while the globe shows.
    if(renderMode==0)return;
    int kc=ke.getKeyCode();
    // The codes match KeyEvent.VK_CONTROL, VK_SPACE, VK_LEFT and VK_RIGHT.
    switch(kc){
      case 17:   // ctrl.
      case 32:   // space.
        fire=1; break;
      case 37:   // left.
        dir=1; break;
      case 39:   // right.
        dir=2; break;
    }
  }  

  public void keyReleased(KeyEvent ke){
    if(renderMode==0)return;
    int kc=ke.getKeyCode();
    switch(kc){
      case 17:   // ctrl.
      case 32:   // space.
        // A fire still at 1 is left alone, so a press released before the next frame still shoots.
        if(fire==2)fire=0; break;
      case 37:   // left.
      // Releasing either arrow stops the ship, even if the other arrow is still held.
      case 39:   // right.
        dir=0; break;
    }
  }
  
  public void keyTyped(KeyEvent ke){}

  public void mousePressed(MouseEvent me){}
  public void mouseReleased(MouseEvent me){}
  public void mouseClicked(MouseEvent me){
    // 20 is InputEvent.BUTTON1_MASK (16) plus META_MASK (4), which is also BUTTON3_MASK; the test
    // is exact, so holding any other modifier as well blocks the switch.
    if(me.getClickCount()==2 && me.getModifiers()==20){   // button 1 with meta/button 3 mask.
      switchMode();    
    }
  }
  public void mouseEntered(MouseEvent me){}
  public void mouseExited(MouseEvent me){}

  public static String version="$Revision: /main/DEV_12/SP_12.4.6/3 $";

}
