// One board: a copy of its level data, so pushes leave the data as it was.
public final class Level {
	public int rows;
	public int columns;
	public int[][][] cells;

	public Level(BoxPushCanvas app, int number, int[][][] data) {
		this.rows = data.length;
		this.columns = data[0].length;
		this.cells = new int[this.rows][this.columns][];
		for (int i = 0; i < this.rows; i++) {
			for (int j = 0; j < this.columns; j++) {
				this.cells[i][j] = new int[data[i][j].length];
				System.arraycopy(data[i][j], 0, this.cells[i][j], 0, data[i][j].length);
			}
		}
	}
}
