/*
 * Checks that SimpleMazeLayout.generate, for each even side from 12 to 20 with a Random seeded by
 * that side, returns a square of that side with 'S' at its start and 'E' at its end. It also
 * checks that every cell other than '#' can be reached from the start by single steps along x or
 * y.
 */
package com.talvalor.FastSurvival.Utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Random;

import org.junit.jupiter.api.Test;

class SimpleMazeLayoutTest {
    @Test
    void everyPathCellOfTheSquareIsReachableFromTheStart() {
        for (int side = 12; side <= 20; side += 2) {
            SimpleMazeLayout.Layout layout = SimpleMazeLayout.generate(side, new Random(side));
            assertEquals(side, layout.width());
            assertEquals(side, layout.height());
            assertEquals('S', layout.cellAt(layout.start().x(), layout.start().y()));
            assertEquals('E', layout.cellAt(layout.end().x(), layout.end().y()));
            boolean[][] seen = new boolean[side][side];
            Deque<int[]> open = new ArrayDeque<>();
            open.add(new int[]{layout.start().x(), layout.start().y()});
            seen[layout.start().x()][layout.start().y()] = true;
            int reached = 0, paths = 0;
            while (!open.isEmpty()) {
                int[] at = open.poll();
                reached++;
                for (int[] step : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    int x = at[0] + step[0], y = at[1] + step[1];
                    // Only '#' blocks a step, so 'S', 'E' and any other character count as path.
                    // Marking a cell seen before queueing it keeps it from being counted twice.
                    if (x >= 0 && y >= 0 && x < side && y < side && !seen[x][y] && layout.cellAt(x, y) != '#') {
                        seen[x][y] = true;
                        open.add(new int[]{x, y});
                    }
                }
            }
            for (int x = 0; x < side; x++) {
                for (int y = 0; y < side; y++) {
                    if (layout.cellAt(x, y) != '#') paths++;
                }
            }
            // The breadth-first count must equal the grid's count of non-'#' cells, so a single
            // walled-off pocket makes reached fall short of paths.
            assertEquals(paths, reached);
        }
    }
}
