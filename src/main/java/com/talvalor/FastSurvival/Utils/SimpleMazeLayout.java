package com.talvalor.FastSurvival.Utils;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Random;

/**
 * A square maze of '#' walls and ' ' paths, carved depth first from 'S' at (1, 1) so that every
 * path cell is reachable; 'E' marks the far corner cell. Row and column 0 are wall; the far edges
 * are left to the caller. All draws come from the given Random.
 */
public final class SimpleMazeLayout {
    public record Point(int x, int y) {
    }

    public record Layout(char[][] cells, Point start, Point end) {
        public int width() {
            return cells.length;
        }

        public int height() {
            return cells[0].length;
        }

        public char cellAt(int x, int y) {
            return cells[x][y];
        }
    }

    private static final int[][] STEPS = {{0, -2}, {2, 0}, {0, 2}, {-2, 0}};

    private SimpleMazeLayout() {
    }

    public static Layout generate(int sideLength, Random random) {
        char[][] cells = new char[sideLength][sideLength];
        for (char[] column : cells) {
            Arrays.fill(column, '#');
        }
        Deque<Point> path = new ArrayDeque<>();
        Point start = new Point(1, 1);
        cells[1][1] = ' ';
        path.push(start);
        while (!path.isEmpty()) {
            Point at = path.peek();
            int[] order = {0, 1, 2, 3};
            for (int i = 3; i > 0; i--) {
                int j = random.nextInt(i + 1), swap = order[i];
                order[i] = order[j];
                order[j] = swap;
            }
            Point next = null;
            for (int direction : order) {
                int x = at.x() + STEPS[direction][0], y = at.y() + STEPS[direction][1];
                if (x > 0 && y > 0 && x < sideLength && y < sideLength && cells[x][y] == '#') {
                    cells[(at.x() + x) / 2][(at.y() + y) / 2] = ' ';
                    cells[x][y] = ' ';
                    next = new Point(x, y);
                    break;
                }
            }
            if (next == null) {
                path.pop();
            } else {
                path.push(next);
            }
        }
        int last = sideLength - 1 - (sideLength % 2 == 0 ? 0 : 1);
        Point end = new Point(last, last);
        cells[start.x()][start.y()] = 'S';
        cells[end.x()][end.y()] = 'E';
        return new Layout(cells, start, end);
    }
}
