package unnamed;

import quaneVio.MainPRG;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class Walker
{
	// Mesh
	public MainPRG game;
	public Mesh mesh;
	public boolean isVisible = true;
	public int target_y;
	public int target_x;
	
	// Visual
	public int position_x;
	public int position_y;
	public int frame;
	public int columns;
	public short frameWidth;
	public short frameHeight;
	public Appearance appearance;
	
	// Gameplay
	public int state; // 0 - покой, 1 - бродит, 2 - наступает, 3 - мертв
	public int direction; // Направление, куда смотрит монстр
	public long lastUpdate;
	public int combo;
	public float moveTimer;
	public float hideTimer;
	
	// Кадры анимации
	public int[] idleFrames = {0,1};
	public int[] walkFrames = {2,3};
	public int[] approachFrames = {4,5};
	public int[] deadFrames = {0,1,2,3}; // Мертвое тельце
	
	public Walker(MainPRG game, Appearance appearance, int gridX, int startGridY, int rows, int columns, float width, float height, int headCol)
	{
		this.game = game;
		this.columns = columns;
		this.appearance = appearance;
		// Splits 1000 texture units per cell, truncating: with 3 columns each is 333. Zero columns
		// or rows throws.
		frameWidth = (short)(1000 / columns);
		frameHeight = (short)(1000 / rows);
		frame = 0;		
		mesh = game.CreateFlatBlock(-width/2, -height/2, 0, width, height, false, rows, columns);
		mesh.setAppearance(0, appearance);
		addToGroup(game.gameCanvas.tileLayer);
		setPosition(gridX, startGridY, 4, headCol);
		state = 0; // Состояние - на месте
	}
	public final void addToGroup(Group group)
	{		
		group.addChild(mesh);
	}
	public final Group detach()
	{
		// Returns the layer the mesh left, or null if it was in neither.
		if (mesh.getParent() == game.gameCanvas.tileLayer) 
		{
			game.gameCanvas.tileLayer.removeChild(mesh);
			return game.gameCanvas.tileLayer;
		}
		if (mesh.getParent() == game.gameCanvas.overlayLayer) 
		{
			game.gameCanvas.overlayLayer.removeChild(mesh);
			return game.gameCanvas.overlayLayer;
		}
		return null;
	}
	public final void setPosition(int gridX, int gridY, float z, int headCol)
	{
		position_x = gridX;
		position_y = gridY;
		int rotationY = 0;
		// Integer degrees: gridY 10, headCol 4, gridCols 24 give 6*360/24 = 90, plus
		// yawAngle, plus 90 per direction step. A negative row difference can leave a negative
		// result after % 360. When direction is -1, the rotation stays 0.
		if(direction != -1) rotationY = ((((gridY - headCol) * 360 / game.gridCols) + game.yawAngle + (direction * 90)) % 360);		
		game.placeOnSurface(mesh, gridX, gridY, rotationY, z, null);
	}
	// Логика монстра
	public final void update(int randSeed, int headCol, long currentTime)
	{
		long timeCheck = 500L;
		if(state == 3) timeCheck = 100L;
		
		// Dead walkers tick every 100 ms and the rest every 500 ms. lastUpdate is set only after a
		// full pass, so skipped calls don't push the next tick back.
		if (currentTime - lastUpdate < timeCheck) return;
		
		if(state == 0)
		{
			// Покой, с небольшим шансом начинаем бродить
			animateIdle();
			if (game.gameCanvas.randomBelow(randSeed, 20) == 10) state = 1;
		}
		else if(state == 1)
		{
			// Движение в случайном направлении
			if (direction == -1)
				// Подставляем случайное значение и шагаем в него
				direction = (game.gameCanvas.randomBelow(position_x + position_y, 4) + Math.abs(randSeed)) % 4;
			if (!stepForward(headCol))
			{
				// Не удается пройти - возврат в покой
				state = 0;
				direction = -1;
			}
		}
		else if(state == 2)
		{
			// Зверь наступает на цель
			if (moveTowardTarget(headCol))
				state = 0;
		}
		else if(state == 3)
		{
			// Зверь помер, выжидаем и прячем
			if(isVisible)
			{
				if(advanceHideTimer())
				{
					mesh.setRenderingEnable(false); // Пропал с дисплея					
					isVisible = false; 					
				}
			}
		}
		lastUpdate = currentTime;
	}
	// Воскрешение
	public final void revive()
	{
		// Expects the mesh in overlayLayer, where kill puts it.
		game.gameCanvas.overlayLayer.removeChild(mesh);
		game.gameCanvas.tileLayer.addChild(mesh);
		isVisible = true;
		state = 0;
		mesh.setAppearance(0, appearance);
		mesh.setRenderingEnable(true);
	}
	// Убиваем
	public final void kill(int points, int combo)
	{
		this.combo = combo;
		state = 3;
		frame = deadFrames[0];
		resetTimers();
		// The body stays in sight, over the board, until update's hide timer ends state 3.
		mesh.setRenderingEnable(true);
		game.gameCanvas.tileLayer.removeChild(mesh);
		game.gameCanvas.overlayLayer.addChild(mesh);
		
	}
	public final void resetTimers()
	{
		hideTimer = 0.0F;
		moveTimer = 0.0F;
	}
	public final boolean advanceHideTimer()
	{
		hideTimer += 10.0F;
		if(hideTimer > 200) return true;
		return false;
	}
	public final boolean moveTowardTarget(int headCol)
	{
		int i = position_x - target_x;
		int j = position_y - target_y;
		// Being on the target returns true before any move, so state 2 ends on the tick after
		// arrival.
		if (i == 0 && j == 0) return true;

		int xx = position_x;
		int yy = position_y;
		// Each tick moves at most one cell on each axis, so diagonal steps happen.
		if (i < 0) xx = position_x + 1;
		else if (i > 0) xx = position_x - 1;

		if(j < 0) yy = position_y + 1;
		else if (j > 0) yy = position_y - 1;

		setPosition(xx, yy, 6.0F, headCol);
		cycleFrame(approachFrames);
		return false;
	}

	public final void animateIdle()
	{
		cycleFrame(idleFrames);
	}
	public final boolean stepForward(int headCol)
	{
		// The current cell's mark is cleared once the step stays on the board, so that the probe
		// of the target doesn't find the walker itself; a blocked step marks it again.
		int i = position_x;
		int j = position_y;
		if (direction == 0)
		{
			if (i <= 3) return false;
			i--;
		}
		else if (direction == 1)
		{
			if (j <= 0) return false;
			j--;
		}
		else if (direction == 2)
		{
			if (i >= game.gridRows - 3) return false;
			i++;
		}
		else if (direction == 3)
		{
			if (j >= game.gridCols - 1) return false;
			j++;
		}
		game.markArea(position_x, position_y, 1);// Отмечаем собой клетку
		if(game.markArea(i, j, 2)) // Клетка занята монстром
		{
			game.markArea(position_x, position_y, 0); // Чистим
			return false;
		}
		setPosition(i, j, 4.0F, headCol);
		cycleFrame(walkFrames);
		game.markArea(i, j, 0); // Чистим новую клетку	
		return true;
	}

	public final void cycleFrame(int[] frames)
	{
		boolean found = false;
		// Frames are assumed to be consecutive indices, because the next frame is frame + 1. A
		// frame outside the set restarts at the first entry.
		for (int i = 0; i < frames.length; i++) found |= (frame == frames[i]);
		if (!found) {
			frame = frames[0];
		} else if (frame == frames[(frames.length - 1)]) {
			frame = frames[0];
		} else {
			frame += 1;
		}
		// Example with columns 4 and frame 5: row 1, col 1, and frameWidth 250 gives u from 250 to
		// 500.
		int row = frame / columns;
		int col = frame - row * columns;
		int u0 = col * frameWidth;
		int v0 = row * frameHeight;
		int u1 = (col + 1) * frameWidth;
		int v1 = (row + 1) * frameHeight;
		game.SetTexel((short)u0, (short)v0, (short)u1, (short)v1, GameCanvas.fullTexCoords, 0);
		VertexBuffer vb = mesh.getVertexBuffer();
		VertexArray texCoords = vb.getTexCoords(0, null);
		texCoords.set(0, GameCanvas.fullTexCoords.length / 2, GameCanvas.fullTexCoords);
	}
}
