/*
 * Describes which directions a machine's front may face and how the front is chosen on placement.
 * parse builds the allowed set from a faces string and a placement keyword, placement picks the
 * front from the player's nearest directions, transformed accepts or ignores later changes, and
 * point, modelX and modelY map north-facing model data onto the chosen front.
 */
package zone.moddev.mc.lib.machine.definition;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public record MachineFacing(Set<Direction> directions, boolean towardPlayer) {
	public static final MachineFacing DEFAULT = parse("horizontal", "toward-player");

	public MachineFacing {
		directions = Set.copyOf(directions);
		if(directions.isEmpty()) throw new IllegalArgumentException("Facing requires at least one direction");
	}

	/**
	 * Only the exact words "horizontal" and "all" are shortcuts; anything else is split on
	 * whitespace, so "north up" gives {NORTH, UP}. An unknown or repeated name throws, and a blank
	 * string yields one empty token, which also throws.
	 */
	public static MachineFacing parse(String faces, String placement) {
		EnumSet<Direction> directions = EnumSet.noneOf(Direction.class);
		if(faces.equals("horizontal")) directions.addAll(Set.of(Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST));
		else if(faces.equals("all")) directions = EnumSet.allOf(Direction.class);
		else for(String name : faces.trim().split("\\s+")) {
			Direction direction = Direction.byName(name);
			if(direction == null || !directions.add(direction))
				throw new IllegalArgumentException("Invalid or duplicate facing: " + name);
		}
		if(!placement.equals("toward-player") && !placement.equals("away-from-player"))
			throw new IllegalArgumentException("Invalid placement-facing: " + placement);
		return new MachineFacing(directions, placement.equals("toward-player"));
	}

	public boolean horizontal() { return directions.stream().noneMatch(d -> d.getAxis().isVertical()); }
	/**
	 * NORTH is preferred; otherwise the first allowed value in Direction.values() order.
	 * orElseThrow cannot fire, since the constructor rejects an empty set.
	 */
	public Direction defaultDirection() { return directions.contains(Direction.NORTH) ? Direction.NORTH : Arrays.stream(Direction.values()).filter(directions::contains).findFirst().orElseThrow(); }
	/**
	 * For toward-player the front is the opposite of each candidate: with nearest starting at
	 * NORTH, the front is SOUTH if allowed, otherwise the next candidate is tried.
	 */
	public Direction placement(Direction[] nearest) {
		for(Direction direction : nearest) {
			Direction front = towardPlayer ? direction.getOpposite() : direction;
			if(directions.contains(front)) return front;
		}
		return defaultDirection();
	}
	public Direction transformed(Direction current, Direction proposed) { return directions.contains(proposed) ? proposed : current; }

	/**
	 * Maps a point given for a north-facing block onto the front. Example: north-face centre (0.5,
	 * 0.5, 0) becomes (1, 0.5, 0.5) for EAST and (0.5, 1, 0.5) for UP.
	 */
	public static Vec3 point(Direction front, double x, double y, double z) {
		return switch(front) {
			case NORTH -> new Vec3(x, y, z);
			case EAST -> new Vec3(1 - z, y, x);
			case SOUTH -> new Vec3(1 - x, y, 1 - z);
			case WEST -> new Vec3(z, y, 1 - x);
			case UP -> new Vec3(1 - x, 1 - z, 1 - y);
			case DOWN -> new Vec3(x, z, 1 - y);
		};
	}

	/**
	 * Model rotation angles per front: UP is x 270 with y 180, DOWN is x 90, and EAST, SOUTH and
	 * WEST turn y by 90, 180 and 270.
	 */
	public static int modelX(Direction front) { return front == Direction.UP ? 270 : front == Direction.DOWN ? 90 : 0; }
	public static int modelY(Direction front) {
		return switch(front) {
			case EAST -> 90;
			case SOUTH, UP -> 180;
			case WEST -> 270;
			default -> 0;
		};
	}
}
