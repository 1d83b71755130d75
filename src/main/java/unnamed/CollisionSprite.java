package unnamed;

public class CollisionSprite extends Actor
{
	private Hit[] hits = new Hit[20];
	private Hit[] blockers = new Hit[20];
		
	public CollisionSprite(Animation sprite, int x, int y)
	{
		super(sprite, x, y);
	}
	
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
		if (map == null || frame == null || frame.hitCount() == 0 || ignoreWalls && ignoreActors && ignoreSpecial) {
			setX(newX);
			setY(newY);
			return true;
		}
		ValueListener listener = getListener();
		int count = 0;
		int cnum1 = Math.min(newX, oldX);
		int cnum2 = Math.min(newY, oldY);
		int cnum3 = Math.abs(newX - oldX);
		int cnum4 = Math.abs(newY - oldY);
		for (int h = 0, n = frame.hitCount(); h < n; ++h) {
			Hit hit = frame.getHit(h);
			int lx = cnum1 + hit.x1;
			int ly = cnum2 + hit.y1;
			int lw = hit.x2 + cnum3;
			int lh = hit.y2 + cnum4;
			if (!ignoreWalls) {
				for (int j = 0, walls = map.wallCount(); j < walls; ++j) {
					Hit sobj = map.getWall(j);
					if (StringUtil.overlaps(lx, lw, sobj.x1, sobj.x2) && StringUtil.overlaps(ly, lh, sobj.y1, sobj.y2)) {
						sobj.tag = map;
						// stop just before the obstacle; a closer obstacle restarts the hit list
						int edge;
						switch (direction) {
						case 1:
							edge = sobj.y1 + sobj.y2 - hit.y1;
							if (edge > newY) {
								newY = edge;
								count = 0;
							}
							break;
						case 2:
							edge = sobj.y1 - hit.y2 - hit.y1;
							if (edge < newY) {
								newY = edge;
								count = 0;
							}
							break;
						case 4:
							edge = sobj.x1 + sobj.x2 - hit.x1;
							if (edge > newX) {
								newX = edge;
								count = 0;
							}
							break;
						case 8:
							edge = sobj.x1 - hit.x2 - hit.x1;
							if (edge < newX) {
								newX = edge;
								count = 0;
							}
							break;
						}
						hits[count++] = sobj;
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
			if (!ignoreActors) {
				for (int hp1 = 0, objects = map.objectCount(); hp1 < objects; ++hp1) {
					Sprite p = map.getObject(hp1);
					if (p != this && p instanceof Actor) {
						Actor s = (Actor)p;
						Animation otherSprite = s.getSprite();
						if (otherSprite != null) {
							Combo otherFrame = otherSprite.getFrame();
							if (otherFrame != null) {
								if (s.canInteract(this)) {
									continue;
								}
								for (int hp2 = 0, hp22 = otherFrame.hitCount(); hp2 < hp22; ++hp2) {
									Hit shit = otherFrame.getHit(hp2);
									if (StringUtil.overlaps(lx, lw, s.getX() + shit.x1, shit.x2) && StringUtil.overlaps(ly, lh, s.getY() + shit.y1, shit.y2)) {
										shit.tag = s;
										int edge;
										switch (direction) {
										case 1:
											edge = s.getY() + shit.y1 + shit.y2 - hit.y1;
											if (edge > newY) {
												newY = edge;
												count = 0;
											}
											break;
										case 2:
											edge = s.getY() + shit.y1 - hit.y2 - hit.y1;
											if (edge < newY) {
												newY = edge;
												count = 0;
											}
											break;
										case 4:
											edge = s.getX() + shit.x1 + shit.x2 - hit.x1;
											if (edge > newX) {
												newX = edge;
												count = 0;
											}
											break;
										case 8:
											edge = s.getX() + shit.x1 - hit.x2 - hit.x1;
											if (edge < newX) {
												newX = edge;
												count = 0;
											}
											break;
										}
										if (!s.isFriendly(this)) {
											hits[count++] = shit;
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
				int u;
				int v;
				int g;
				int sr;
				switch (direction) {
					case 1:
					case 2:
						u = findClearance(this, map, frame, direction, 4, maxShift, ignoreWalls, ignoreActors, oldX, oldY);
						v = findClearance(this, map, frame, direction, 8, maxShift, ignoreWalls, ignoreActors, oldX, oldY);
						if (u == -1) {
							if (v != -1) newX += Math.min(step, v);
						} else if (v == -1) {
							newX -= Math.min(step, u);
						} else if (u < v) {
							newX -= Math.min(step, u);
						} else {
							newX += Math.min(step, v);
						}
						break;
					case 4:
					case 8:
						g = findClearance(this, map, frame, direction, 1, maxShift, ignoreWalls, ignoreActors, oldX, oldY);
						sr = findClearance(this, map, frame, direction, 2, maxShift, ignoreWalls, ignoreActors, oldX, oldY);
						if (g == -1) {
							if (sr != -1) newY += Math.min(step, sr);
						} else if (sr == -1) {
							newY -= Math.min(step, g);
						} else if (g < sr) {
							newY -= Math.min(step, g);
						} else {
							newY += Math.min(step, sr);
						}
						break;
				}
			}
			cnum1 = Math.min(newX, oldX);
			cnum2 = Math.min(newY, oldY);
			cnum3 = Math.abs(newX - oldX);
			cnum4 = Math.abs(newY - oldY);
		}
		// events fire once every hit box has moved; a zone or effect box that several hit boxes overlap fires once
		if (!ignoreSpecial) {
			for (int l = 0; l < count; ++l) {
				if (listener != null && hits[l].label != null) {
					listener.onValueChanged(hits[l].label, hits[l].tag);
				}
			}
			for (int hp1 = 0, triggers = map.hitCount(); hp1 < triggers; ++hp1) {
				Hit sparse = map.getHit(hp1);
				for (int h = 0, n = frame.hitCount(); h < n; ++h) {
					Hit hit = frame.getHit(h);
					if (StringUtil.overlaps(cnum1 + hit.x1, hit.x2 + cnum3, sparse.x1, sparse.x2) && StringUtil.overlaps(cnum2 + hit.y1, hit.y2 + cnum4, sparse.y1, sparse.y2) && listener != null && sparse.label != null) {
						listener.onValueChanged(sparse.label, map);
						break;
					}
				}
			}
		}
		if (!ignoreSpecial) {
			for (int hp1 = 0, objects = map.objectCount(); hp1 < objects; ++hp1) {
				Sprite p = map.getObject(hp1);
				if (p != this && p instanceof Actor) {
					Actor s = (Actor)p;
					Animation otherSprite = s.getSprite();
					if (otherSprite != null) {
						Combo otherFrame = otherSprite.getFrame();
						if (otherFrame != null) {
							if (s.isBlockedBy(this)) {
								continue;
							}
							for (int hp2 = 0, hp22 = otherFrame.effectCount(); hp2 < hp22; ++hp2) {
								Hit shit = otherFrame.getEffect(hp2);
								for (int h = 0, n = frame.hitCount(); h < n; ++h) {
									Hit hit = frame.getHit(h);
									if (StringUtil.overlaps(cnum1 + hit.x1, hit.x2 + cnum3, s.getX() + shit.x1, shit.x2) && StringUtil.overlaps(cnum2 + hit.y1, hit.y2 + cnum4, s.getY() + shit.y1, shit.y2) && listener != null && shit.label != null) {
										listener.onValueChanged(shit.label, s);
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
		int x2 = 0;
		int y2 = 0;
		int lx = 0;
		int ly = 0;
		int lw = 0;
		int lh = 0;
		int numbers = 0;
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
			int cl11 = lx + hit.x1;
			int cl12 = ly + hit.y1;
			int cl21 = hit.x2 + lw;
			int cl22 = hit.y2 + lh;
			if (!ignoreWalls) {
				for (int j = 0, walls = map.wallCount(); j < walls; ++j) {
					Hit sobj = map.getWall(j);
					if (StringUtil.overlaps(cl11, cl21, sobj.x1, sobj.x2) && StringUtil.overlaps(cl12, cl22, sobj.y1, sobj.y2)) {
						self.blockers[numbers++] = sobj;
						if (numbers == self.blockers.length) {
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
				for (int hp1 = 0, objects = map.objectCount(); hp1 < objects; ++hp1) {
					Sprite p = map.getObject(hp1);
					if (p != self && p instanceof Actor) {
						Actor s = (Actor)p;
						Animation sprite = s.getSprite();
						if (sprite != null) {
							Combo frame3 = sprite.getFrame();
							if (frame3 != null) {
								if (s.canInteract(self)) {
									continue;
								}
								for (int hp2 = 0, hp22 = frame3.hitCount(); hp2 < hp22; ++hp2) {
									Hit shit = frame3.getHit(hp2);
									if (StringUtil.overlaps(cl11, cl21, s.getX() + shit.x1, shit.x2) && StringUtil.overlaps(cl12, cl22, s.getY() + shit.y1, shit.y2)) {
										self.blockers[numbers++] = new Hit(s.getX() + shit.x1, s.getY() + shit.y1, shit.x2, shit.y2, null);
										if (numbers == self.blockers.length) {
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
				int cl11 = lx + hit.x1;
				int cl12 = ly + hit.y1;
				int cl21 = hit.x2 + lw;
				int cl22 = hit.y2 + lh;
				for (int k = 0; k < numbers; ++k) {
					if (StringUtil.overlaps(x2 + hit.x1, hit.x2, self.blockers[k].x1, self.blockers[k].x2)
							&& StringUtil.overlaps(y2 + hit.y1, hit.y2, self.blockers[k].y1, self.blockers[k].y2)
							|| StringUtil.overlaps(cl11, cl21, self.blockers[k].x1, self.blockers[k].x2)
							&& StringUtil.overlaps(cl12, cl22, self.blockers[k].y1, self.blockers[k].y2)) {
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
