/*
 * Models a grid-bound creature as a head mesh, one triangle-strip body mesh holding up to
 * maxLength quads, and a tail mesh; the constructor adds all three to the game's tile layer. A
 * fourth, probe mesh stays out of the scene and is used to compute corner positions. Index 0 of
 * cellX, cellY and dir is the head, 1..length are body segments and length+1 is the tail. place
 * and buildPath lay the cells out, move shifts them one step, and grow and shrink change length.
 * refresh turns cells into corner positions, can stitch neighbouring quads together, and uploads
 * the result. enterAir, advance and exitAir fly the pieces along parabolas in the overlay layer.
 */
package unnamed;

import quaneVio.MainPRG;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class Grub
{

  public MainPRG                game;

  /**
   * Shared by every instance. The cell and vertex arrays are sized from maxLength when an instance
   * is built, so length must never exceed the maxLength that was in force at that time.
   */
  public static int             minLength=3;
  public static int             maxLength=10;

  /**
   * Each quad is 4 vertices of 3 shorts, 12 in all. Body segment i (1-based) starts at offset
   * (i-1)*12; bodyUvs holds 8 shorts per segment.
   */
  public short                  tailVerts[];
  public short                  headVerts[];
  public short                  bodyVerts[];
  public short                  bodyUvs[];

  /**
   * Sized maxLength+2 to hold the head, every body segment and the tail; dir holds degrees.
   */
  public int                    cellX[];
  public int                    cellY[];
  public int                    dir[];
  public int                    length;
  public int                    columns;

  /**
   * rows and columns split the head texture into a grid of animation cells for setFrame. The body
   * mesh is built from bodyVerts while that array is still all zero, so nothing visible appears
   * until refresh writes real corners.
   */
  public Grub(MainPRG game,int length,float headWidth,float depth,Appearance headAppearance,Appearance bodyAppearance,
      Appearance tailAppearance,int rows,int columns)
  {
    this.game=game;
    // Caps the length at maxLength; values below minLength are kept as given.
    this.length=Math.min(length,maxLength);
    this.columns=columns;
    // Integer division in a 0..1000 texel range: with columns 3 each cell is 333 wide, so the last
    // column ends at 999.
    this.cellWidth=(short)(1000/columns);
    this.cellHeight=(short)(1000/rows);
    this.cellX=new int[maxLength+2];
    this.cellY=new int[maxLength+2];
    this.dir=new int[maxLength+2];
    this.headMesh=game.CreateFlatBlock(-headWidth/2.0f,-depth/2.0f,0,headWidth,depth,false,rows,columns);
    this.frame=0;
    this.headMesh.setAppearance(0,headAppearance);
    this.headVerts=new short[3*4];
    this.tailVerts=new short[3*4];
    this.tailMesh=game.CreateFlatBlock(-headWidth/2.0f,-depth/2.0f,0,headWidth,depth,false,1,1);
    this.tailMesh.setAppearance(0,tailAppearance);
    this.bodyVerts=new short[3*4*Grub.maxLength];
    // 4 corners of 4 components each (x, y, z, w), the layout Transform.transform writes when its
    // W flag is true.
    this.headPos=new float[16];
    this.segPos=new float[16];
    this.tailPos=new float[16];
    this.probeMesh=game.CreateFlatBlock(-headWidth/2.0f,-depth/2.0f,0,headWidth,depth,false,1,1);
    this.bodyUvs=new short[4*2*Grub.maxLength];

    // Each segment quad maps the whole texture: corners (0,0), (0,s), (s,0), (s,s) with
    // s=uvScale, scaled back by 1/uvScale.
    for (int i=0;i<Grub.maxLength;++i)
    {
      bodyUvs[8*i]=0;
      bodyUvs[8*i+1]=0;

      bodyUvs[8*i+2]=0;
      bodyUvs[8*i+3]=(short)game.uvScale;

      bodyUvs[8*i+4]=(short)game.uvScale;
      bodyUvs[8*i+5]=0;

      bodyUvs[8*i+6]=(short)game.uvScale;
      bodyUvs[8*i+7]=(short)game.uvScale;

    }

    TriangleStripArray triangleStripArray=buildStrip();

    // 4 vertices per segment, 3 components each, 2-byte (short) components.
    VertexArray vertexArray=new VertexArray(4*Grub.maxLength,3,2);
    vertexArray.set(0,4*Grub.maxLength,this.bodyVerts);

    VertexArray textCoords=new VertexArray(4*Grub.maxLength,2,2);
    textCoords.set(0,4*Grub.maxLength,this.bodyUvs);

    VertexBuffer vertexBuffer=new VertexBuffer();
    // Positions are stored multiplied by fixedScale, so the buffer scales them back to world
    // units.
    vertexBuffer.setPositions(vertexArray,1.0f/game.fixedScale,null);
    vertexBuffer.setTexCoords(0,textCoords,1.0f/game.uvScale,null);

    this.bodyMesh=new Mesh(vertexBuffer,triangleStripArray,null);
    this.bodyMesh.setAppearance(0,bodyAppearance);

    addToScene();

  }

  // ////////////////////////////////////////////////////////////////////
  // time control

  public long                   idleTime=3000;
  public long                   flickTime=500;
  /**
   * Starts at 0, so the first idle interval is measured from time 0.
   */
  public long                   lastFrameTime;

  /**
   * Frame 0 holds for more than idleTime and frame 1 for more than flickTime, each switch
   * restarting the clock; with the defaults the head blinks for 500 after every 3000. Any other
   * frame value is never changed here.
   */
  public final void update(long now)
  {
    if (frame==1)
    {
      if (now-lastFrameTime>flickTime)
      {
        setFrame(0);
        lastFrameTime=now;
      }
    }
    else
    {
      if (frame==0)
      {
        if (now-lastFrameTime>idleTime)
        {
          setFrame(1);
          lastFrameTime=now;
        }
      }
    }
  }

  // /////////////////////////////////////////////////////////////////////////////
  // animation

  public Mesh                   headMesh=null;
  public Mesh                   bodyMesh=null;
  public Mesh                   tailMesh=null;
  public Mesh                   probeMesh=null;

  public float                  segPos[];
  public float                  headPos[];
  public float                  tailPos[];
  public int                    frame;
  public short                  cellWidth;
  public short                  cellHeight;

  /**
   * The frame number is split row-major: with columns 4, frame 6 gives row 1, col 2, so u runs
   * from 500 to 750 and v from cellHeight to 2*cellHeight. The rectangle is written into the
   * shared GameCanvas.fullTexCoords and then copied into the head's texture coordinates.
   */
  public final void setFrame(int frame)
  {
    this.frame=frame;
    int row=this.frame/this.columns;
    int col=(this.frame-row*this.columns);
    game.SetTexel((short)(col*(this.cellWidth)),(short)(row*(this.cellHeight)),(short)((col+1)*(this.cellWidth)),
        (short)((row+1)*(cellHeight)),GameCanvas.fullTexCoords,0);

    VertexArray uvs=headMesh.getVertexBuffer().getTexCoords(0,null);
    uvs.set(0,GameCanvas.fullTexCoords.length/2,GameCanvas.fullTexCoords);
  }

  /**
   * Every segment gets its own 4-vertex strip, so neighbouring quads share no triangles and each
   * can be moved or zeroed on its own.
   */
  public final TriangleStripArray buildStrip()
  {
    int strip[]=new int[Grub.maxLength*4];
    int len[]=new int[Grub.maxLength];
    for (int i=0;i<Grub.maxLength;i++)
    { // each body segment
      len[i]=4; // 1 quad = 4 verts in a strip
      strip[4*i]=4*i;
      strip[4*i+1]=4*i+1;
      strip[4*i+2]=4*i+2;
      strip[4*i+3]=4*i+3;
    }

    return new TriangleStripArray(strip,len);
  }

  /**
   * i is 1-based like writeBodySegment; zeroing all four corners collapses the quad so it draws
   * nothing.
   */
  public final void clearBodySegment(int i)
  {
    for (int k=0;k<3;++k)
    {
      this.bodyVerts[(i-1)*3*4+0+k]=0;
      this.bodyVerts[(i-1)*3*4+3+k]=0;
      this.bodyVerts[(i-1)*3*4+6+k]=0;
      this.bodyVerts[(i-1)*3*4+9+k]=0;
    }

  }

  public final void clearTailVerts()
  {
    for (int k=0;k<3;++k)
    {
      this.tailVerts[0+k]=0;
      this.tailVerts[3+k]=0;
      this.tailVerts[6+k]=0;
      this.tailVerts[9+k]=0;
    }

  }

  /**
   * Orients the probe flat, moves it to (x, y, z), and transforms its local corners by its
   * composite transform into segPos before writing segment i. A fresh Transform is allocated on
   * every call.
   */
  public final void computeSegmentPos(int i,float x,float y,float z)
  {
    probeMesh.setOrientation(90,1,0,0);
    probeMesh.preRotate(0,0,0,1);
    probeMesh.setTranslation(x,y,z);

    Transform prjTransform=new Transform();
    probeMesh.getCompositeTransform(prjTransform);
    VertexArray probeVertexArray=probeMesh.getVertexBuffer().getPositions(null);
    prjTransform.transform(probeVertexArray,segPos,true);

    writeBodySegment(i);
  }

  /**
   * Copies x, y and z of each of the four transformed corners, skipping w, scaled by fixedScale
   * and truncated to short.
   */
  public final void writeBodySegment(int i)
  {
    for (int k=0;k<3;++k)
    {
      bodyVerts[(i-1)*3*4+0+k]=(short)(segPos[k]*game.fixedScale);
      bodyVerts[(i-1)*3*4+3+k]=(short)(segPos[4+k]*game.fixedScale);
      bodyVerts[(i-1)*3*4+6+k]=(short)(segPos[8+k]*game.fixedScale);
      bodyVerts[(i-1)*3*4+9+k]=(short)(segPos[12+k]*game.fixedScale);
    }
  }

  public final void updateSegment(int i,boolean headInHole)
  {
    // Depth rises toward the head: with length 5, segment 1 gets 4.9 and segment 4 gets 4.0. When
    // headInHole is set the order reverses, giving 4.3 and 5.2.
    float depth=(4.0f+((length-i-1)*0.3f));

    if (headInHole)
      depth=(4.0f+((i*0.3f)));

    // segPos is passed in and writeBodySegment reads it next, so this call is what supplies the
    // segment's corners.
    game.placeOnSurface(probeMesh,cellX[i],cellY[i],dir[i],depth,segPos);

    writeBodySegment(i);

  }

  public final void updateTail()
  {
    // The tail always sits at the base depth 4.0, whatever the length or hole state.
    game.placeOnSurface(probeMesh,cellX[length+1],cellY[length+1],dir[length+1],4.0f,tailPos);
    writeTailVerts();
  }

  public final void writeTailVerts()
  {
    for (int k=0;k<3;++k)
    {
      // Unlike head and body, tail vertices are stored without the fixedScale factor.
      // updateBodyJoints divides by fixedScale when it copies body corners here.
      this.tailVerts[0+k]=(short)tailPos[k];
      this.tailVerts[3+k]=(short)tailPos[4+k];
      this.tailVerts[6+k]=(short)tailPos[8+k];
      this.tailVerts[9+k]=(short)tailPos[12+k];
    }
  }

  /**
   * With length 5 the head sits at depth 5.5. headCompact drops it to 4.0, and headCollapsed
   * overrides both with 0. refresh passes its headInHole and neckInHole flags in these two places.
   * The head mesh itself is moved, not the probe.
   */
  public final void updateHead(boolean headCompact,boolean headCollapsed)
  {
    // compact
    float depth=(4.0f+(length*0.3f));

    // super compact
    if (headCompact)
      depth=(4.0f);

    // collapsed
    if (headCollapsed)
      depth=0.0f;

    game.placeOnSurface(headMesh,cellX[0],cellY[0],dir[0],depth,headPos);

    for (int k=0;k<3;++k)
    {
      headVerts[0+k]=(short)(headPos[k]*game.fixedScale);
      headVerts[3+k]=(short)(headPos[4+k]*game.fixedScale);
      headVerts[6+k]=(short)(headPos[8+k]*game.fixedScale);
      headVerts[9+k]=(short)(headPos[12+k]*game.fixedScale);
    }

  }

  /**
   * Runs after every quad has been written. Joint i copies two corners of the quad before it (the
   * head for i 0) into corners 0 and 2 of the next quad (the tail for i equal to length). Going
   * from head to tail matters, because a copied corner can itself have been set by the previous
   * joint.
   */
  public final void updateBodyJoints()
  {
    for (int i=0;i<=length;++i)
    {
      // pick the two corners of the previous quad that this one starts from, by the turn angle
      int ia=0,ib=0;
      // Turn between neighbouring cells in 0..359: dir[1] 90 and dir[2] 0 give 90, which picks
      // corners 0 and 1; 225..315 picks 3 and 2; straight runs and reversals fall to 1 and 3.
      int c=((dir[i]-dir[i+1]+360)%360);
      if (c>45&&c<=135)
      {
        ia=0;
        ib=1;
      }
      else
      {
        if (c>225&&c<=315)
        {
          ia=3;
          ib=2;
        }
        else
        {
          ia=1;
          ib=3;
        }
      }

      for (int k=0;k<3;++k)
      {
        if (i==0)
        {
          bodyVerts[i*3*4+0+k]=headVerts[ia*3+k];
          bodyVerts[i*3*4+3*2+k]=headVerts[ib*3+k];
        }
        else
        {
          if (i==length)
          {
            // Tail vertices are kept unscaled, so corners copied from the body are divided back by
            // fixedScale.
            tailVerts[0+k]=(short)(bodyVerts[(i-1)*3*4+ia*3+k]/game.fixedScale);
            tailVerts[3*2+k]=(short)(bodyVerts[(i-1)*3*4+ib*3+k]/game.fixedScale);
          }
          else
          {
            bodyVerts[i*3*4+0+k]=bodyVerts[(i-1)*3*4+ia*3+k];
            bodyVerts[i*3*4+3*2+k]=bodyVerts[(i-1)*3*4+ib*3+k];
          }
        }
      }
    }

  }

  public final void setVisible(boolean visible)
  {
    headMesh.setRenderingEnable(visible);
    bodyMesh.setRenderingEnable(visible);
    tailMesh.setRenderingEnable(visible);
  }

  /**
   * Head, segments and tail must all be written before updateBodyJoints, which reads neighbouring
   * quads. Only 4*length body vertices are uploaded, so quads past the current length keep
   * whatever the buffer already held.
   */
  public final void refresh(boolean headInHole,boolean neckInHole,boolean joinSegments)
  {
    updateHead(headInHole,neckInHole);

    for (int i=1;i<=length;++i)
    {
      updateSegment(i,headInHole);
    }

    updateTail();

    if (joinSegments)
      updateBodyJoints();

    VertexArray bodyVertexArray=this.bodyMesh.getVertexBuffer().getPositions(null);
    bodyVertexArray.set(0,4*this.length,bodyVerts);

    VertexArray tailVertexArray=this.tailMesh.getVertexBuffer().getPositions(null);
    tailVertexArray.set(0,4,this.tailVerts);

  }

  /**
   * Drops the cell data and meshes after taking them out of the tile layer. Any later call that
   * reads cells or meshes throws NullPointerException.
   */
  public final void dispose()
  {
    this.cellX=null;
    this.cellY=null;
    this.dir=null;
    this.segPos=null;
    this.headPos=null;
    this.tailPos=null;

    game.gameCanvas.tileLayer.removeChild(this.bodyMesh);
    game.gameCanvas.tileLayer.removeChild(this.headMesh);
    game.gameCanvas.tileLayer.removeChild(this.tailMesh);

    this.bodyMesh=null;
    this.headMesh=null;
    this.tailMesh=null;
    this.probeMesh=null;

  }

  public final void addToScene()
  {
    game.gameCanvas.tileLayer.addChild(headMesh);
    game.gameCanvas.tileLayer.addChild(bodyMesh);
    game.gameCanvas.tileLayer.addChild(tailMesh);
  }

  /**
   * shrink uses this with addToScene to take the meshes out while it rewrites their vertex data.
   */
  public final void removeFromScene()
  {
    game.gameCanvas.tileLayer.removeChild(this.bodyMesh);
    game.gameCanvas.tileLayer.removeChild(this.headMesh);
    game.gameCanvas.tileLayer.removeChild(this.tailMesh);

  }

  /**
   * With same, only this head is tested against every cell of other, tail included. Otherwise the
   * head and segments (not the tail) go to markArea with 6, stopping at the first that reports
   * true.
   */
  public final boolean overlaps(Grub other,boolean same)
  {
    if (same)
    {
      for (int k=0;k<=other.length+1;++k)
      {
        if (this.cellX[0]==other.cellX[k]&&this.cellY[0]==other.cellY[k])
          return true;
      }
    }
    else
    {
      for (int i=0;i<=this.length;i++)
      {
        if (game.markArea(this.cellX[i],this.cellY[i],6))
          return true;
      }
    }

    return false;
  }

  /**
   * Backtracking that lays cells i..length+1, each one step from the previous. Going past the tail
   * returns true. Index 0 is the head set by place, so i==0 gives false. Y wraps around
   * gridCols; X is bounded by 0 and gridRows.
   */
  public final boolean buildPath(int i,int headCol)
  {
    boolean looksGood=false;

    if (i==0)
    {
      return false;
    }
    else if (i>length+1)
    {
      return true;
    }
    else
    {

      int tries=0;

      // At every fourth cell a fresh heading is drawn as randomBelow(i*1000,4) times 90; other
      // cells continue the previous heading.
      if (i%4==0)
        this.dir[i]=game.gameCanvas.randomBelow(i*1000,4)*90;
      else
        this.dir[i]=this.dir[i-1];

      while (!looksGood)
      {
        // 0 steps x+1 and 180 steps x-1; 90 and 270 step y by one with wrap, so with gridCols 20,
        // cellY 0 heading 270 gives 19.
        if (this.dir[i]==0)
        {
          this.cellX[i]=this.cellX[i-1]+1;
          this.cellY[i]=this.cellY[i-1];
        }
        else
        {
          if (this.dir[i]==180)
          {
            this.cellX[i]=this.cellX[i-1]-1;
            this.cellY[i]=this.cellY[i-1];
          }
          else
          {
            if (this.dir[i]==90)
            {
              this.cellX[i]=this.cellX[i-1];
              this.cellY[i]=(this.cellY[i-1]+1)%game.gridCols;
            }
            else
            {
              if (this.dir[i]==270)
              {
                this.cellX[i]=this.cellX[i-1];
                this.cellY[i]=(this.cellY[i-1]+game.gridCols-1)%game.gridCols;
              }
            }
          }
        }

        boolean valid=true;

        // A step from a valid cell can only leave the grid at x -1 or x gridRows, which the bounds
        // test catches. Because i is at least 1, the loop runs at least once.
        for (int n=0;n<i;++n)
        {
          if (this.cellX[i]==this.cellX[n]&&this.cellY[i]==this.cellY[n])
            valid=false;

          if (this.cellX[i]<0||this.cellX[i]==game.gridRows)
            valid=false;
        }

        // Tested only once valid holds, so occupied is never indexed with an out-of-range x.
        if (valid&&game.occupied[this.cellX[i]][this.cellY[i]])
          valid=false;

        if (valid)
        {
          looksGood=buildPath(i+1,headCol);
        }

        if (!looksGood)
        {
          // flip is -1 for even i and +1 for odd i, so each cell turns the same way on every
          // retry: from 0 an odd i tries 90, 180, then 270. After the fourth try all headings are
          // spent and the caller backtracks.
          int flip=(i%2)*2-1;
          // Adding 360 keeps the result non-negative: 0 - 90 + 360 gives 270.
          this.dir[i]=(this.dir[i]+flip*90+360)%360;
          tries=tries+1;
          if (tries==4)
            return false;
        }
      }

      // Runs only after the rest of the path has succeeded, so later cells inherited the raw grid
      // direction (0, 90, 180 or 270). It then becomes a display angle: yawAngle plus a turn
      // for the column's distance from headCol. With gridCols 20 and cellY-headCol of 5, 360*5/20
      // adds 90.
      this.dir[i]=(this.dir[i]+game.yawAngle+360*(this.cellY[i]-headCol)/game.gridCols)%360;

      return true;
    }
  }

  /**
   * The scan walks along the row with wrap, then moves one row on once it is back at yPos.
   * On success every cell, tail included, is marked 0; on failure nothing is marked.
   */
  public final void place(int xPos,int yPos,int startDir,int headCol)
  {
    boolean isEmpty=false;

    this.cellX[0]=xPos;
    this.cellY[0]=yPos;

    // Scans forward from the requested cell until it finds a free one in the allowed rows.
    while (!isEmpty)
    {
      isEmpty=true;

      // Only the middle third of the rows is accepted: gridRows 12 accepts rows 4 to 8.
      if ((this.cellX[0]<(game.gridRows/3))||(this.cellX[0]>(game.gridRows-(game.gridRows/3))))
      {
        isEmpty=false;
      }

      if (game.occupied[this.cellX[0]][this.cellY[0]])
      {
        isEmpty=false;
      }

      if (!isEmpty)
      {
        // With gridCols 20 and yPos 5 the scan visits columns 6..19, then 0..4; arriving back at 5
        // moves it down one row, wrapping to row 0 after the last.
        this.cellY[0]=(this.cellY[0]+1)%game.gridCols;
        if (this.cellY[0]==yPos)
        {
          this.cellX[0]=(this.cellX[0]+1)%game.gridRows;
        }
      }
    }

    // A raw grid heading (0, 90, 180 or 270) that buildPath's cell 1 inherits, since 1 is not a
    // multiple of 4.
    this.dir[0]=startDir*90;

    if (buildPath(1,headCol))
    {
      this.dir[0]=(this.dir[0]+game.yawAngle+360*(this.cellY[0]-headCol)/game.gridCols)%360;

      for (int i=0;i<=length+1;++i)
      {
        game.markArea(this.cellX[i],this.cellY[i],0);
      }

      // Neighbouring quads are stitched only when the head is above rowLimit.
      refresh(false,false,this.cellX[0]<game.rowLimit());
    }
    else
    {
      if (this==game.worm)
      {
        System.out.println("My grub: choose another head position");
      }
      else
        System.out.println("Bad grub: choose another head position");
    }
  }

  /**
   * dx 0 steps x-1, 1 steps y-1, 2 steps x+1 and 3 steps y+1. Y wraps, while x stays within
   * 3..gridRows-3. Returns dx, or -1 when the edge or one of the grub's own cells (tail
   * included) is in the way; nothing changes then.
   */
  public final int move(int dx,int headCol)
  {
    // turn carries the result: dx on success, -1 once any check refuses the step.
    int turn=dx;
    int nextX=this.cellX[0];
    int nextY=this.cellY[0];

    if (dx==0)
    {
      if (nextX>3)
        nextX=nextX-1;
      else
        turn=-1;
    }
    else
    {

      if (dx==1)
      {
        nextY=(nextY+game.gridCols-1)%game.gridCols;
      }
      else
      {
        if (dx==2)
        {
          if (nextX<game.gridRows-3)
            nextX=nextX+1;
          else
            turn=-1;
        }
        else
        {
          if (dx==3)
          {
            nextY=(nextY+1)%game.gridCols;
          }
        }
      }
    }

    // The head may not step onto any of its own cells; the tail counts too, although it moves away
    // in the same step.
    for (int i=1;i<=length+1;++i)
    { // grub cannot turn inside
      if (nextX==this.cellX[i]&&nextY==this.cellY[i])
        turn=-1;
    }

    // can turn
    if (turn!=-1)
    {
      // The old tail cell is handed to markArea with 1 before the shift, while its coordinates are
      // still at length+1.
      game.markArea(this.cellX[length+1],this.cellY[length+1],1);

      // Copying from the tail end downward reads each predecessor before it is overwritten.
      for (int i=length+1;i>=1;--i)
      {
        this.cellX[i]=this.cellX[i-1];
        this.cellY[i]=this.cellY[i-1];
      }

      this.cellX[0]=nextX;
      this.cellY[0]=nextY;

      // Same display-angle formula as buildPath: dx 3, yawAngle 0, gridCols 20 and a column 10
      // past headCol give 270 + 180 = 450, so 90.
      this.dir[0]=(dx*90+game.yawAngle+360*(this.cellY[0]-headCol)/game.gridCols)%360;

      // dir[0] already holds the new heading here, so dir[1] receives it and the old head heading
      // is discarded.
      for (int i=length+1;i>=1;--i)
      {
        this.dir[i]=this.dir[i-1];
      }

      game.markArea(this.cellX[0],this.cellY[0],0);

      refresh(false,false,this.cellX[0]<game.rowLimit());

    }

    return turn;
  }

  public final void grow()
  {
    if (length==maxLength)
      return;
    else
    {
      // Cells are not refreshed or marked here; the new segment sits on the same cell as the one
      // before it until the next move.
      length=length+1;

      // tail
      this.cellX[length+1]=this.cellX[length];
      this.cellY[length+1]=this.cellY[length];
      this.dir[length+1]=this.dir[length];

      this.cellX[length]=this.cellX[length-1];
      this.cellY[length]=this.cellY[length-1];
      this.dir[length]=this.dir[length-1];
    }
  }

  public final void shrink(int n)
  {
    removeFromScene();
    // Never goes below minLength: length 5 with n 4 gives 3.
    int newLength=Math.max(minLength,this.length-n);
    for (int i=newLength+1;i<=maxLength;++i)
    {
      clearBodySegment(i);
    }

    VertexArray bodyVertexArray=this.bodyMesh.getVertexBuffer().getPositions(null);
    // Uploaded while length still holds the old value, so the quads just zeroed that lie within
    // the old length reach the GPU; swapping these two steps would leave them drawn.
    bodyVertexArray.set(0,4*this.length,bodyVerts);

    this.length=newLength;
    // The cell arrays are untouched, so the old segment at newLength+1 becomes the tail cell. The
    // tail stays zeroed until the next refresh.
    clearTailVerts();

    VertexArray tailVertexArray=this.tailMesh.getVertexBuffer().getPositions(null);
    tailVertexArray.set(0,4,this.tailVerts);

    addToScene();
  }

  public final void shrinkToMin()
  {
    // n is length - minLength, so the new length is exactly minLength whenever length is at least
    // minLength.
    shrink(length-minLength);
  }

  /**
   * Averages the x of the cell's grid vertex and of the vertex one column on (wrapping), both from
   * transformedVertices with a stride of 4, each divided by fixedScale first.
   */
  public final float segmentX(int i)
  {
    int i1=Grub.this.game.vertexAt(cellX[i],cellY[i]);
    int i2=Grub.this.game.vertexAt(cellX[i],(cellY[i]+1)%game.gridCols);
    return (game.transformedVertices[i1*4]/game.fixedScale+game.transformedVertices[i2*4]/game.fixedScale)/2.0f;
  }

  /**
   * Same for y (component 1), pairing the cell's vertex with the one on the next row; the row
   * index does not wrap.
   */
  public final float segmentY(int i)
  {
    int i1=game.vertexAt(cellX[i],cellY[i]);
    int i2=game.vertexAt(cellX[i]+1,cellY[i]);
    return (game.transformedVertices[i1*4+1]/game.fixedScale+game.transformedVertices[i2*4+1]/game.fixedScale)/2.0f;
  }

  public float     gravity=0.1f;
  /**
   * Airborne cell i follows y = -(gravity*x*x + linearCoef[i]*x + constCoef[i]).
   */
  public float     linearCoef[];
  public float     constCoef[];

  public VertexArray tmpVerts;
  public float     worldVerts[];
  public boolean   offScreen[];

  /**
   * Moves the meshes to the overlay layer and sets up one parabola per cell. The arrays are sized
   * from the current length, so length must not change until exitAir.
   */
  public final void enterAir()
  {
    game.gameCanvas.tileLayer.removeChild(headMesh);
    game.gameCanvas.tileLayer.removeChild(bodyMesh);
    game.gameCanvas.tileLayer.removeChild(tailMesh);
    game.gameCanvas.overlayLayer.addChild(headMesh);
    game.gameCanvas.overlayLayer.addChild(bodyMesh);
    game.gameCanvas.overlayLayer.addChild(tailMesh);

    this.xPos=new float[length+2];
    this.yPos=new float[length+2];
    this.zPos=new float[length+2];
    this.linearCoef=new float[length+2];
    this.constCoef=new float[length+2];

    for (int i=0;i<this.length+2;++i)
    {
      // The sign alternates, -1 for even i and +1 for odd i. If randomBelow(_,20) gives r in 0..19
      // the size is 20+(10-r), 11..30: i 1 with r 4 gives 26, so linearCoef is -26*2*0.1 = -5.2.
      float launchAngle=(2*(i%2)-1)*(20+(10-game.gameCanvas.randomBelow(i*1000,20)));
      // result not used
      game.gameCanvas.randomBelow(i*1000,20);

      this.zPos[i]=40+20;

      this.xPos[i]=segmentX(i);
      this.yPos[i]=segmentY(i);
      linearCoef[i]=-launchAngle*2*gravity;
      // Chosen so the parabola passes through the start point: putting x = xPos[i] into the curve
      // gives back yPos[i].
      constCoef[i]=-(this.yPos[i]+gravity*this.xPos[i]*this.xPos[i]+linearCoef[i]*this.xPos[i]);
    }

    this.tmpVerts=new VertexArray(4*length,3,2);
    // 4 corners of 4 components per segment; offScreen starts all false, one flag per segment.
    this.worldVerts=new float[4*4*length];
    this.offScreen=new boolean[length];
  }

  /**
   * Undoes enterAir. advance must not run afterwards, since its arrays are null.
   */
  public final void exitAir()
  {
    this.offScreen=null;
    this.tmpVerts=null;
    this.worldVerts=null;

    game.gameCanvas.overlayLayer.removeChild(headMesh);
    game.gameCanvas.overlayLayer.removeChild(bodyMesh);
    game.gameCanvas.overlayLayer.removeChild(tailMesh);
    game.gameCanvas.tileLayer.addChild(headMesh);
    game.gameCanvas.tileLayer.addChild(bodyMesh);
    game.gameCanvas.tileLayer.addChild(tailMesh);

    this.xPos=null;
    this.yPos=null;
    this.zPos=null;
    this.linearCoef=null;
    this.constCoef=null;

  }

  public float xPos[];
  public float yPos[];
  public float zPos[];

  /**
   * The same probe transform as computeSegmentPos, but the result goes through tailPos into the
   * unscaled tail vertices and is uploaded to the tail mesh right away.
   */
  public final void placeProbe(float x,float y,float z)
  {
    probeMesh.setOrientation(90,1,0,0);
    probeMesh.preRotate(0,0,0,1);
    probeMesh.setTranslation(x,y,z);

    Transform prjTransform=new Transform();
    probeMesh.getCompositeTransform(prjTransform);
    VertexArray probeVertexArray=probeMesh.getVertexBuffer().getPositions(null);
    prjTransform.transform(probeVertexArray,tailPos,true);
    writeTailVerts();

    VertexArray tailVertexArray=this.tailMesh.getVertexBuffer().getPositions(null);
    tailVertexArray.set(0,4,this.tailVerts);

  }

  /**
   * One flight step: the head moves 4 toward -x and the tail 4 toward +x; segments alternate, odd
   * ones +4 and even ones -4. Each y is read from its parabola. Returns whether most segments have
   * left the screen.
   */
  public final boolean advance()
  {
    this.xPos[0]=this.xPos[0]-4;

    this.yPos[0]=-(gravity*xPos[0]*xPos[0]+linearCoef[0]*xPos[0]+constCoef[0]);

    // The cast happens before %, so x -100.7 becomes -100 and the head spins in step with its
    // travel.
    int i=(int)this.xPos[0]%360;

    headMesh.setOrientation(90,1,0,0);
    headMesh.preRotate(0+i,0,0,1);
    headMesh.setTranslation(this.xPos[0],yPos[0],this.zPos[0]);

    for (int i1=1;i1<=length;++i1)
    {
      int sign=(2*(i1%2)-1);
      xPos[i1]+=sign*4;

      yPos[i1]=-(gravity*xPos[i1]*xPos[i1]+linearCoef[i1]*xPos[i1]+constCoef[i1]);
      computeSegmentPos(i1,xPos[i1],yPos[i1],this.zPos[i1]);
    }

    VertexArray bodyVertexArray=bodyMesh.getVertexBuffer().getPositions(null);
    bodyVertexArray.set(0,4*length,this.bodyVerts);

    this.xPos[length+1]=this.xPos[length+1]+4;
    this.yPos[length+1]=-(gravity*xPos[length+1]*xPos[length+1]+linearCoef[length+1]*xPos[length+1]+constCoef[length+1]);

    placeProbe(xPos[length+1],yPos[length+1],this.zPos[length+1]);

    return isMostlyOffscreen();
  }

  /**
   * Body corners go through the camera's composite transform into worldVerts. Flags are sticky
   * through |=, so a segment counted once stays counted. With length 5 at least 3 must be off,
   * because 5/2 is 2.
   */
  public final boolean isMostlyOffscreen()
  {
    Transform total=new Transform();
    game.gameCanvas.perspectiveCamera.getCompositeTransform(total);
    tmpVerts.set(0,4*length,this.bodyVerts);
    total.transform(tmpVerts,this.worldVerts,true);

    int numOffscreen=0;

    for (int i=1;i<=length;++i)
    {
      this.offScreen[i-1]|=isOffscreen(i-1);
      if (this.offScreen[i-1])
      {
        numOffscreen=numOffscreen+1;
      }
    }

    if (numOffscreen>length/2)
      return true;
    else
      return false;
  }

  /**
   * i is 0-based. Only the first corner of the quad is tested, against a box that reaches centerX
   * and centerY beyond each edge of the canvas.
   */
  public final boolean isOffscreen(int i)
  {
    if (this.worldVerts[i*4*4+0]/game.fixedScale<-game.gameCanvas.centerX)
    {
      return true;
    }
    else
    {
      if (this.worldVerts[i*4*4+0]/game.fixedScale>(game.gameCanvas.canvasWidth+game.gameCanvas.centerX))
      {
        return true;
      }
      else
      {
        if (this.worldVerts[i*4*4+1]/game.fixedScale<-game.gameCanvas.centerY)
        {
          return true;
        }
        else
        {
          if (this.worldVerts[i*4*4+1]/game.fixedScale>(game.gameCanvas.canvasHeight+game.gameCanvas.centerY))
          {
            return true;
          }
          else
            return false;
        }
      }
    }
  }

}
