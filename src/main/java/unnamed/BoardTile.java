package unnamed;

import quaneVio.MainPRG;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class BoardTile
{

    public MainPRG game;
    public int row;
    public int col;
    public int frame;
    public int columns;
    public int frameCount;
    public short texStepU;
    public short texStepV;
    public Mesh mesh;
    public int type;
    public int points;
    public long lastFrameTime;

    public BoardTile(MainPRG game, int tileType, int tileSize, int tileSizeV, int frameCount, int columns, int startRow, int startCol)
    {
        mesh = null;
        this.game = game;
        this.type = tileType;
        this.columns = columns;
        this.frameCount = frameCount * columns;
        Appearance appearance = null;
        if (tileType == 0)
            appearance = game.CreateStandardAppearance("/mesh/scissors.png", 68, -1, null);
        else
        if (tileType == 1)
            appearance = game.CreateStandardAppearance("/mesh/scudo.png", 68, -1, null);
        texStepU = (short)(1000 / columns);
        // The V step uses the raw frameCount argument, while the field holds frameCount * columns,
        // the total number of frames across the sheet.
        texStepV = (short)(1000 / frameCount);
        frame = 0;
        // This mesh must exist before addToScene and placeNear run, since both of them use it.
        mesh = game.CreateFlatBlock(-tileSize / 2, -tileSizeV / 2, 0.0F, tileSize, tileSizeV, false, frameCount, columns);
        mesh.setAppearance(0, appearance);
        addToScene();
        placeNear(startRow, startCol, 4F);
    }

    public final void addToScene()
    {
        game.gameCanvas.tileLayer.addChild(mesh);
    }

    public final void removeFromScene()
    {
        game.gameCanvas.tileLayer.removeChild(mesh);
    }

    // Scans forward from the given cell to the first free cell in the middle third of the board.
    public final void placeNear(int row, int col, float depth)
    {
        int startCol = col;
        boolean free;
        do
        {
            // A cell qualifies only when its row lies between gridRows / 3 and gridRows -
            // gridRows / 3 and markArea with mode 2 reports it as free. For example, with 12
            // rows, rows 4 through 8 qualify.
            free = (row >= game.gridRows / 3 && row <= game.gridRows - game.gridRows / 3) & !game.markArea(row, col, 2);
            if (!free)
            {
                // The scan walks along the columns first and wraps around. When it comes back to
                // the starting column it moves one row down. If no cell ever qualifies, the loop
                // never ends.
                col = (col + 1) % game.gridCols;
                if (col == startCol)
                    row = (row + 1) % game.gridRows;
            }
        } while (!free);
        this.row = row;
        this.col = col;
        game.markArea(row, col, 0);
        game.placeOnSurface(mesh, this.row, this.col, 0, depth, null);
    }

    public final boolean animate(long now)
    {
        long interval = 400L;
        if (type == 1)
            interval = 250L;
        // While markArea with mode 7 holds, the tile reports true and does not animate.
        if (game.markArea(row, col, 7))
            return true;
        if (now - lastFrameTime > interval)
        {
            frame = (frame + 1) % frameCount;
            // The frame index is split into a row (fy) and a column (fx) of the sheet. For
            // example, with columns = 2, frame 5 gives fy = 2 and fx = 1.
            int fy = frame / columns;
            int fx = frame - fy * columns;
            // UV values are on a 0..1000 scale. The computed rectangle is written into the shared
            // static fullTexCoords, which is then copied into this mesh's texture array.
            game.SetTexel((short)(fx * texStepU), (short)(fy * texStepV), (short)((fx + 1) * texStepU), (short)((fy + 1) * texStepV), GameCanvas.fullTexCoords, 0);
            VertexBuffer texCoords = mesh.getVertexBuffer();
            VertexArray texArray = texCoords.getTexCoords(0, null);
            texArray.set(0, GameCanvas.fullTexCoords.length / 2, GameCanvas.fullTexCoords);
            game.markArea(row, col, 0);
            lastFrameTime = now;
        }
        return false;
    }

}
