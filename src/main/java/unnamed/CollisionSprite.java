/*
 * Moves an actor in one of four directions (1 up, 2 down, 4 left, 8 right) and stops it at the
 * nearest wall or actor hit box that its own hit boxes would sweep into. moveWithCollision clamps
 * the target for each hit box and records the boxes it touched in the reusable hits array. When
 * nothing moved, it tries a sideways slide through findClearance. It then reports the labels of
 * touched boxes, map zones and other actors' effect boxes to the sprite's listener.
 */
package unnamed;

public class CollisionSprite extends Actor
{
	/**
	 * Scratch lists reused across calls: hits holds the boxes touched during one move, and
	 * blockers holds those gathered by findClearance. Both grow when full and are nulled out
	 * before each checked move returns.
	 */
	private Hit[] hits = new Hit[20];
	private Hit[] blockers = new Hit[20];
		
	public CollisionSprite(Animation sprite, int x, int y)
	{
		super(sprite, x, y);
	}
	
	/**
	 * distance is the requested step, maxShift bounds the sideways search and step caps the slide
	 * applied in one call. Apart from the early path below, it returns whether the position
	 * changed.
	 */
	public boolean moveWithCollision(ObjectGroup map, int direction, int distance, int maxShift, int step, boolean ignoreWalls, boolean ignoreActors, boolean ignoreSpecial)
	{
		Animation sprite = getSprite();
		if (sprite == null) {
			return false;
		}
		Combo frame = sprite.getFrame();
		int newX = getX();
		int oldX = newX;
		int newY = getY();
		int oldY = newY;
		// Any other direction value returns false without moving.
		switch(direction) {
		case 1:
			newY -= distance;
			break;
		case 2:
			newY += distance;
			break;
		case 4:
			newX -= distance;
			break;
		case 8:
			newX += distance;
			break;
		default:
			return false;
		}
		// Without a map, a current frame with hit boxes, or anything left to check, the move is
		// applied unchecked and reported as true.
		if (map == null || frame == null || frame.hitCount() == 0 || ignoreWalls && ignoreActors && ignoreSpecial) {
			setX(newX);
			setY(newY);
			return true;
		}
		ValueListener listener = getListener();
		int count = 0;
		// The swept rectangle spans the old and new positions, and each hit box is widened by it,
		// so obstacles lying between the two positions are still found.
		int sweepX = Math.min(newX, oldX);
		int sweepY = Math.min(newY, oldY);
		int sweepWidth = Math.abs(newX - oldX);
		int sweepHeight = Math.abs(newY - oldY);
		for (int h = 0, n = frame.hitCount(); h < n; ++h) {
			Hit hit = frame.getHit(h);
			int lx = sweepX + hit.x1;
			int ly = sweepY + hit.y1;
			int lw = hit.x2 + sweepWidth;
			int lh = hit.y2 + sweepHeight;
			if (!ignoreWalls) {
				for (int j = 0, walls = map.wallCount(); j < walls; ++j) {
					Hit wall = map.getWall(j);
					if (StringUtil.overlaps(lx, lw, wall.x1, wall.x2) && StringUtil.overlaps(ly, lh, wall.y1, wall.y2)) {
						// The tag becomes the second argument of the listener call made for this
						// box below.
						wall.tag = map;
						// stop just before the obstacle; a closer obstacle restarts the hit list
						int edge;
						switch (direction) {
						case 1:
							// Example moving up: a wall with y1 40 and height 10 ends at 50; a hit
							// box starting 5 below the origin gives edge 45, so the box top rests
							// at 50.
							edge = wall.y1 + wall.y2 - hit.y1;
							if (edge > newY) {
								newY = edge;
								count = 0;
							}
							break;
						case 2:
							// Example moving down: wall top 100, box offset 5 and box height 20
							// give edge 75, so the box spans 80 to 100.
							edge = wall.y1 - hit.y2 - hit.y1;
							if (edge < newY) {
								newY = edge;
								count = 0;
							}
							break;
						case 4:
							edge = wall.x1 + wall.x2 - hit.x1;
							if (edge > newX) {
								newX = edge;
								count = 0;
							}
							break;
						case 8:
							edge = wall.x1 - hit.x2 - hit.x1;
							if (edge < newX) {
								newX = edge;
								count = 0;
							}
							break;
						}
						// A box that did not pull the target closer is recorded too, alongside the
						// closest one.
						hits[count++] = wall;
						if (count == hits.length) {
							// The list grows by 50 as soon as it fills, so the next write never
							// runs past the end.
							Hit[] hits2 = new Hit[hits.length + 50];
							for (int k = 0; k < hits.length; ++k) {
								hits2[k] = hits[k];
							}
							hits = hits2;
						}
					}
				}
			}
			if (!ignoreActors) {
				for (int i = 0, objects = map.objectCount(); i < objects; ++i) {
					Sprite p = map.getObject(i);
					if (p != this && p instanceof Actor) {
						Actor s = (Actor)p;
						Animation otherSprite = s.getSprite();
						if (otherSprite != null) {
							Combo otherFrame = otherSprite.getFrame();
							if (otherFrame != null) {
								// Actors that canInteract with this sprite never block it and are
								// not recorded.
								if (s.canInteract(this)) {
									continue;
								}
								for (int j = 0, otherHits = otherFrame.hitCount(); j < otherHits; ++j) {
									Hit otherHit = otherFrame.getHit(j);
									if (StringUtil.overlaps(lx, lw, s.getX() + otherHit.x1, otherHit.x2) && StringUtil.overlaps(ly, lh, s.getY() + otherHit.y1, otherHit.y2)) {
										otherHit.tag = s;
										int edge;
										switch (direction) {
										case 1:
											edge = s.getY() + otherHit.y1 + otherHit.y2 - hit.y1;
											if (edge > newY) {
												newY = edge;
												count = 0;
											}
											break;
										case 2:
											edge = s.getY() + otherHit.y1 - hit.y2 - hit.y1;
											if (edge < newY) {
												newY = edge;
												count = 0;
											}
											break;
										case 4:
											edge = s.getX() + otherHit.x1 + otherHit.x2 - hit.x1;
											if (edge > newX) {
												newX = edge;
												count = 0;
											}
											break;
										case 8:
											edge = s.getX() + otherHit.x1 - hit.x2 - hit.x1;
											if (edge < newX) {
												newX = edge;
												count = 0;
											}
											break;
										}
										// Friendly actors still clamp the move above but fire no
										// event.
										if (!s.isFriendly(this)) {
											hits[count++] = otherHit;
											if (count == hits.length) {
												Hit[] hits2 = new Hit[hits.length + 50];
												for (int k = 0; k < hits.length; ++k) {
													hits2[k] = hits[k];
												}
												hits = hits2;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// fully blocked: try to slide sideways past the obstacle
			if (oldX == newX && oldY == newY && maxShift > 0 && (!ignoreWalls || !ignoreActors)) {
				int left;
				int right;
				int up;
				int down;
				// Moving vertically looks left and right, and moving horizontally looks up and
				// down. The side with the smaller clearance wins, ties go right or down, and the
				// shift is capped by step. Example moving up: left 3, right 6 and step 2 give newX
				// 2 less.
				switch (direction) {
					case 1:
					case 2:
						left = findClearance(this, map, frame, direction, 4, maxShift, ignoreWalls, ignoreActors, oldX, oldY);
						right = findClearance(this, map, frame, direction, 8, maxShift, ignoreWalls, ignoreActors, oldX, oldY);
						if (left == -1) {
							if (right != -1) newX += Math.min(step, right);
						} else if (right == -1) {
							newX -= Math.min(step, left);
						} else if (left < right) {
							newX -= Math.min(step, left);
						} else {
							newX += Math.min(step, right);
						}
						break;
					case 4:
					case 8:
						up = findClearance(this, map, frame, direction, 1, maxShift, ignoreWalls, ignoreActors, oldX, oldY);
						down = findClearance(this, map, frame, direction, 2, maxShift, ignoreWalls, ignoreActors, oldX, oldY);
						if (up == -1) {
							if (down != -1) newY += Math.min(step, down);
						} else if (down == -1) {
							newY -= Math.min(step, up);
						} else if (up < down) {
							newY -= Math.min(step, up);
						} else {
							newY += Math.min(step, down);
						}
						break;
				}
			}
			// The sweep is rebuilt from the clamped target, so later hit boxes and the event
			// checks below test only the shortened path.
			sweepX = Math.min(newX, oldX);
			sweepY = Math.min(newY, oldY);
			sweepWidth = Math.abs(newX - oldX);
			sweepHeight = Math.abs(newY - oldY);
		}
		// events fire once every hit box has moved; a zone or effect box that several hit boxes overlap fires once
		if (!ignoreSpecial) {
			// The second argument is the map for walls or the actor for actor boxes, as tagged
			// above.
			for (int l = 0; l < count; ++l) {
				if (listener != null && hits[l].label != null) {
					listener.onValueChanged(hits[l].label, hits[l].tag);
				}
			}
			// Zones are tested against the final sweep, which includes the start position, so a
			// zone the sprite already stands in fires again.
			for (int i = 0, triggers = map.hitCount(); i < triggers; ++i) {
				Hit zone = map.getHit(i);
				for (int h = 0, n = frame.hitCount(); h < n; ++h) {
					Hit hit = frame.getHit(h);
					if (StringUtil.overlaps(sweepX + hit.x1, hit.x2 + sweepWidth, zone.x1, zone.x2) && StringUtil.overlaps(sweepY + hit.y1, hit.y2 + sweepHeight, zone.y1, zone.y2) && listener != null && zone.label != null) {
						listener.onValueChanged(zone.label, map);
						break;
					}
				}
			}
		}
		if (!ignoreSpecial) {
			for (int i = 0, objects = map.objectCount(); i < objects; ++i) {
				Sprite p = map.getObject(i);
				if (p != this && p instanceof Actor) {
					Actor s = (Actor)p;
					Animation otherSprite = s.getSprite();
					if (otherSprite != null) {
						Combo otherFrame = otherSprite.getFrame();
						if (otherFrame != null) {
							// Actors that isBlockedBy this sprite send it no effect events.
							if (s.isBlockedBy(this)) {
								continue;
							}
							for (int j = 0, effects = otherFrame.effectCount(); j < effects; ++j) {
								Hit effect = otherFrame.getEffect(j);
								for (int h = 0, n = frame.hitCount(); h < n; ++h) {
									Hit hit = frame.getHit(h);
									if (StringUtil.overlaps(sweepX + hit.x1, hit.x2 + sweepWidth, s.getX() + effect.x1, effect.x2) && StringUtil.overlaps(sweepY + hit.y1, hit.y2 + sweepHeight, s.getY() + effect.y1, effect.y2) && listener != null && effect.label != null) {
										listener.onValueChanged(effect.label, s);
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		setX(newX);
		setY(newY);
		// Emptying both lists drops the references to map and actor boxes until the next move.
		for (int i = 0; i < hits.length; ++i) {
			hits[i] = null;
		}
		for (int i = 0; i < blockers.length; ++i) {
			blockers[i] = null;
		}
		return oldX != getX() || oldY != getY();
	}
	
	// returns the smallest sideways offset below range that is free of obstacles, or -1
	private static int findClearance(CollisionSprite self, ObjectGroup map, Combo frame, int direction, int side, int range, boolean ignoreWalls, boolean ignoreActors, int x, int y)
	{
		// The first switch sets a one-pixel step in the moving direction, and the second widens
		// the other axis by range toward side, so blockers are gathered from a strip range wide
		// and one pixel ahead. Example: up with side left gives y2 = y-1 and x2 = x-range.
		int x2 = 0;
		int y2 = 0;
		int lx = 0;
		int ly = 0;
		int lw = 0;
		int lh = 0;
		int blockerCount = 0;
		switch (direction) {
		case 1:
			y2 = y - 1;
			ly = Math.min(y2, y);
			lh = Math.abs(y2 - y);
			break;
		case 2:
			y2 = y + 1;
			ly = Math.min(y2, y);
			lh = Math.abs(y2 - y);
			break;
		case 4:
			x2 = x - 1;
			lx = Math.min(x2, x);
			lw = Math.abs(x2 - x);
			break;
		case 8:
			x2 = x + 1;
			lx = Math.min(x2, x);
			lw = Math.abs(x2 - x);
			break;
		default:
			// An unknown direction or side returns -1, the same as finding no clearance.
			return -1;
		}
		switch (side) {
		case 1:
			y2 = y - range;
			ly = Math.min(y2, y);
			lh = Math.abs(y2 - y);
			break;
		case 2:
			y2 = y + range;
			ly = Math.min(y2, y);
			lh = Math.abs(y2 - y);
			break;
		case 4:
			x2 = x - range;
			lx = Math.min(x2, x);
			lw = Math.abs(x2 - x);
			break;
		case 8:
			x2 = x + range;
			lx = Math.min(x2, x);
			lw = Math.abs(x2 - x);
			break;
		default:
			return -1;
		}
		// collect everything inside the swept area
		for (int h = 0, l = frame.hitCount(); h < l; ++h) {
			Hit hit = frame.getHit(h);
			int boxX = lx + hit.x1;
			int boxY = ly + hit.y1;
			int boxWidth = hit.x2 + lw;
			int boxHeight = hit.y2 + lh;
			if (!ignoreWalls) {
				for (int j = 0, walls = map.wallCount(); j < walls; ++j) {
					Hit wall = map.getWall(j);
					if (StringUtil.overlaps(boxX, boxWidth, wall.x1, wall.x2) && StringUtil.overlaps(boxY, boxHeight, wall.y1, wall.y2)) {
						self.blockers[blockerCount++] = wall;
						// The list grows by 30 once full.
						if (blockerCount == self.blockers.length) {
							Hit[] blockers2 = new Hit[self.blockers.length + 30];
							for (int k = 0; k < self.blockers.length; ++k) {
								blockers2[k] = self.blockers[k];
							}
							self.blockers = blockers2;
						}
					}
				}
			}
			if (!ignoreActors) {
				for (int i = 0, objects = map.objectCount(); i < objects; ++i) {
					Sprite p = map.getObject(i);
					if (p != self && p instanceof Actor) {
						Actor s = (Actor)p;
						Animation sprite = s.getSprite();
						if (sprite != null) {
							Combo otherFrame = sprite.getFrame();
							if (otherFrame != null) {
								if (s.canInteract(self)) {
									continue;
								}
								for (int j = 0, otherHits = otherFrame.hitCount(); j < otherHits; ++j) {
									Hit otherHit = otherFrame.getHit(j);
									if (StringUtil.overlaps(boxX, boxWidth, s.getX() + otherHit.x1, otherHit.x2) && StringUtil.overlaps(boxY, boxHeight, s.getY() + otherHit.y1, otherHit.y2)) {
										// Actor boxes are stored as new label-free boxes in map
										// coordinates, so the tests below need no actor offsets.
										self.blockers[blockerCount++] = new Hit(s.getX() + otherHit.x1, s.getY() + otherHit.y1, otherHit.x2, otherHit.y2, null);
										if (blockerCount == self.blockers.length) {
											Hit[] blockers2 = new Hit[self.blockers.length + 30];
											for (int k = 0; k < self.blockers.length; ++k) {
												blockers2[k] = self.blockers[k];
											}
											self.blockers = blockers2;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Resetting the forward axis to the start leaves a purely sideways sweep for the second
		// test below, while x2 or y2 still holds the one-pixel forward step.
		switch (direction) {
		case 1:
		case 2:
			ly = y;
			lh = 0;
			break;
		case 4:
		case 8:
			lx = x;
			lw = 0;
			break;
		}
		// an offset is clear only when every hit box fits there
		for (int d = 1; d < range; ++d) {
			boolean clear = true;
			for (int h = 0, l = frame.hitCount(); h < l && clear; ++h) {
				Hit hit = frame.getHit(h);
				switch (side) {
				case 1:
					y2 = y - d;
					ly = Math.min(y2, y);
					lh = Math.abs(y2 - y);
					break;
				case 2:
					y2 = y + d;
					ly = Math.min(y2, y);
					lh = Math.abs(y2 - y);
					break;
				case 4:
					x2 = x - d;
					lx = Math.min(x2, x);
					lw = Math.abs(x2 - x);
					break;
				case 8:
					x2 = x + d;
					lx = Math.min(x2, x);
					lw = Math.abs(x2 - x);
					break;
				}
				int boxX = lx + hit.x1;
				int boxY = ly + hit.y1;
				int boxWidth = hit.x2 + lw;
				int boxHeight = hit.y2 + lh;
				for (int k = 0; k < blockerCount; ++k) {
					if (StringUtil.overlaps(x2 + hit.x1, hit.x2, self.blockers[k].x1, self.blockers[k].x2)
							&& StringUtil.overlaps(y2 + hit.y1, hit.y2, self.blockers[k].y1, self.blockers[k].y2)
							|| StringUtil.overlaps(boxX, boxWidth, self.blockers[k].x1, self.blockers[k].x2)
							&& StringUtil.overlaps(boxY, boxHeight, self.blockers[k].y1, self.blockers[k].y2)) {
						clear = false;
						break;
					}
				}
			}
			if (clear) {
				return d;
			}
		}
		return -1;
	}
}
