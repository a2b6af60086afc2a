/*
 * Checks ThingManager using Box, a Thing that records updates, renders and touches, and Tree, a
 * Box subclass used for type lookup. A single test walks one manager of size 3 through adding, a
 * deleted Thing vanishing at the next update, and lookups by target name, type and position. It
 * then covers slot reuse, sorting, camera visibility gating update and render, and screen-space
 * touch tests.
 */
package valrarix._engine30;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThingManagerTest {
	static class Box extends Thing {
		float age;
		int renders;
		int touched = -1;

		Box(String name, float x, float y, float z) {
			targetName = name;
			origin.set(x, y, z);
			touchRadius = 0.1f;
		}

		@Override
		public void update(float timeDelta) {
			age += timeDelta;
		}

		@Override
		protected void render(RenderManager rm) {
			renders++;
		}

		@Override
		protected void onTouch(int type) {
			touched = type;
		}
	}

	/**
	 * Adds nothing to Box, so getByType can be checked to return only this subclass and not plain
	 * Boxes.
	 */
	static class Tree extends Box {
		Tree(String name, float x, float y, float z) {
			super(name, x, y, z);
		}
	}

	@Test
	public void addsUpdatesFindsSortsRendersAndTouches() {
		ThingManager tm = new ThingManager(3);
		Box a = new Box("a", 0, 0, 0), b = new Box("b", 0, 5, 0);
		Tree t = new Tree("a", 0, 2, 1);
		assertTrue(tm.add(a) && tm.add(b) && tm.add(t));
		// With three Things already added to a manager built with 3, this add is refused.
		assertFalse(tm.add(new Box(null, 0, 0, 0)));
		assertSame(tm, b.owner);
		// After the next update b is no longer counted and its owner is cleared.
		b.delete();
		tm.update(0.5f);
		assertEquals(2, tm.count());
		assertNull(b.owner);
		assertEquals(0.5f, a.age, 0);

		// Both a and the Tree carry target name "a", and they come back in the order they were
		// added.
		assertArrayEquals(new Thing[] { a, t }, tm.getByTargetname("a"));
		assertArrayEquals(new Tree[] { t }, tm.getByType(Tree.class));
		// From (0, 1.9, 0), t at (0, 2, 1) is about 1.0 away and a is 1.9 away, so t is nearest
		// within the limit of 10.
		assertSame(t, tm.nearest(0, 1.9f, 0, 10));
		// Within radius 1 of (0, 0.5, 0), a at distance 0.5 matches and t, about 1.8 away, does
		// not, with both trailing arguments null.
		assertSame(a, tm.getFirstByPosition(0, 0.5f, 0, 1, (String)null, null));
		Box c = new Box("c", 30, 9, 0);
		assertTrue(tm.add(c));
		assertSame(c, tm.getByIndex(1)); // the freed slot
		// Sorting by Y puts the highest Y first: c (9), then t (2), then a (0).
		tm.sort(new ThingManager.CustomSortByY());
		assertSame(c, tm.getByIndex(0));
		assertSame(a, tm.getByIndex(2));

		Camera cam = new Camera(0);
		cam.setAspectRatio(2);
		cam.setPositionAndLook(0, -10, 0, 0, 0, 0, 0, 0, 1);
		cam.setLensPerspective(60, 0.1f, 100);
		// Camera at (0, -10, 0) looking along +Y with aspect 2 and a 60° lens: c, 30 units
		// sideways at depth 19, falls outside the view, while a and t are inside.
		tm.updateVisibility(cam.getMatCamera(), cam.getMatProjection());
		// The true flag limits the update to visible Things, so c's age stays 0, and render also
		// skips it.
		tm.update(1, true);
		tm.render(null);
		assertEquals(0, c.age, 0); // out of view
		assertEquals(0, c.renders);
		assertEquals(1, a.renders);
		assertEquals(1, t.renders);

		// On a 200 × 100 screen the corner (0, 0) hits nothing; the centre (100, 50) is where a
		// projects.
		assertFalse(tm.checkTouch(0, 0, 200, 100, 7));
		// Passing false still reports the hit but leaves onTouch uncalled.
		assertTrue(tm.checkTouch(100, 50, 200, 100, 8, false));
		assertEquals(-1, a.touched);
		assertTrue(tm.checkTouch(100, 50, 200, 100, 9));
		assertEquals(9, a.touched);
		assertEquals(-1, t.touched); // above the centre
	}
}
