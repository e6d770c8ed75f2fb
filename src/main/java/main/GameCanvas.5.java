package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import unnamed.Geometry;
import unnamed.MathUtil;
import unnamed.SmsPurchaseScreen;
import unnamed.Sprite;
import unnamed.SpriteLists;
import unnamed.TileMap;
import unnamed.Tickable;

public final class GameCanvas extends Canvas implements Tickable, Renderable, Runnable {
	public static int cameraX2;
	private int frameCount;
	private static TileMap map;
	public static Sprite player;
	public static int cameraY;
	private Image gameOverImage;

	static byte difficulty;

	public static byte direction;

	public static short animSpeed;
	public static short fireDelay;
	public static short coins;
	public static byte attackPower;

	public static short anchorX;
	public static short anchorY;
	public static int[][] levelTable;

	private static boolean charging;

	static byte walkTicks;
	static byte attackTicks;
	static byte attackRounds;
	static byte chaseTicks;
	static byte codeJ;
	static byte codeK;

	private static final int angleLeftMin;
	private static final int angleLeftMax;
	private static final int angleFrontMin;
	private static final int angleBottom;
	private static final int angleLimitUpper;
	private static final int angleLimitLower;

	static short sightRange;

	private static byte[] animationData;

	private static boolean bonusActive;

	private static int[] bonusSlots;

	private void applyStateEffect(Sprite k1) {
		// weapon slot of the player
		byte type = player.vars[20];
		// spread within the weapon's angle range
		int k4 = levelTable[type][4];
		// The same random spread d is shared by every flash in one call, so the three-way spread
		// of type 3 keeps its 10-degree spacing.
		int d = Geometry.randomRange(-k4, k4);
		switch(type) {
			case 0:
			case 1:
			case 2:
				switch(k1.action) {
					case 6:
						spawnFlash(3, k1.posX-2, k1.posY-24, (byte)3, d);
						break;
					case 12:
						spawnFlash(3, k1.posX-3, k1.posY-35, (byte)3, d+180);
						break;
					case 20:
						spawnFlash(3, k1.posX+18, k1.posY-27, (byte)3, d+90);
						break;
					case 28:
						spawnFlash(3, k1.posX-18, k1.posY-27, (byte)3, d+270);
						break;
				}
				break;
			case 3:
				switch(k1.facing) {
					case 0:
						spawnFlash(3, k1.posX-3, k1.posY-35, (byte)3, d+80);
						spawnFlash(3, k1.posX-3, k1.posY-35, (byte)3, d+90);
						spawnFlash(3, k1.posX-3, k1.posY-35, (byte)3, d+100);
						break;
					case 1:
						spawnFlash(3, k1.posX-3, k1.posY-35, (byte)3, d+260);
						spawnFlash(3, k1.posX-3, k1.posY-35, (byte)3, d+270);
						spawnFlash(3, k1.posX-3, k1.posY-35, (byte)3, d+280);
						break;
					case 2:
						spawnFlash(3, k1.posX-3, k1.posY-35, (byte)3, d+170);
						spawnFlash(3, k1.posX-3, k1.posY-35, (byte)3, d+180);
						spawnFlash(3, k1.posX-3, k1.posY-35, (byte)3, d+190);
						break;
					case 3:
						spawnFlash(3, k1.posX-3, k1.posY-35, (byte)3, d-10);
						spawnFlash(3, k1.posX-3, k1.posY-35, (byte)3, d+0);
						spawnFlash(3, k1.posX-3, k1.posY-35, (byte)3, d+10);
						break;
				}
				break;
			case 4:
				// Type 4 fires nothing. It only turns the bonus on, with four fresh zeroed slots
				// each time.
				bonusActive = true;
				bonusSlots = new int[4];
				break;
			case 5:
				map.setMode(1);
				Sprite sprite = null;
				switch(k1.facing) {
					case 0:
						sprite = spawnSmoke(k1.posX+23, k1.posY-27, (byte)3);
						sprite.setAction(3,0);
						break;
					case 1:
						sprite = spawnSmoke(k1.posX-23, k1.posY-27, (byte)3);
						sprite.setAction(2,0);
						break;
					case 2:
						sprite = spawnSmoke(k1.posX-3, k1.posY-46, (byte)3);
						sprite.setAction(0,0);
						break;
					case 3:
						sprite = spawnSmoke(k1.posX-2, k1.posY-10, (byte)3);
						sprite.setAction(1,0);
						break;
				}
				break;
			default:
				break;
		}
		if (type != 4) {
			int[] k2 = levelTable[type];
			// out of ammunition
			if (--k2[8] == 0) {
				charging = true;
			}
		}
	}

	private void steerTowardTarget(Sprite entity) {
		if (Controller.isActive(262176)) {
			Sprite[] playerList = SpriteLists.groups[5];
			Sprite thisEntity = entity;
			if (playerList.length != 0) {
				int i = playerList.length;
				while (--i >= 0) {
					// skip dead players
					if (!playerList[i].flags[1]) {
						int k = playerList[i].posX - thisEntity.posX;
						int y = (playerList[i].posY - 25) - (thisEntity.posY - 25);
						int disSq;
						// A player is a candidate only inside sightRange, compared as squared
						// distances to avoid a square root. Kind 42 is never targeted. A player
						// out of range clears the target even if an earlier player in the loop had
						// set it.
						if ((disSq = k * k + y * y) < sightRange * sightRange && playerList[i].kind != 42) {
							int horizontalSquare = k;
							int verticalSquare = y;
							thisEntity.target = playerList[i];
							// direction cosines toward the target
							int rightRotDegree = MathUtil.div(MathUtil.toFixed(horizontalSquare), MathUtil.sqrt(MathUtil.toFixed(disSq)));
							int leftRotDegree = MathUtil.div(MathUtil.toFixed(verticalSquare), MathUtil.sqrt(MathUtil.toFixed(disSq)));
							if (rightRotDegree > angleLeftMin && rightRotDegree <= angleLeftMax) {
								if (verticalSquare >= 0) {
									thisEntity.facing = 3;
									if (isNotBlockedType(thisEntity)) {
										thisEntity.setAction(3,0);
									}
									break;
								}
								thisEntity.facing = 2;
								if (isNotBlockedType(thisEntity)) {
									thisEntity.setAction(11,0);
								}
								break;
							}
							if (leftRotDegree >= angleLimitLower && leftRotDegree <= angleLimitUpper) {
								if (horizontalSquare >= 0) {
									thisEntity.facing = 0;
									if (isNotBlockedType(thisEntity)) {
										thisEntity.setAction(19,0);
									}
									break;
								}
								thisEntity.facing = 1;
								if (isNotBlockedType(thisEntity)) {
									thisEntity.setAction(27,0);
								}
								break;
							}
							if (rightRotDegree >= angleFrontMin && rightRotDegree <= angleLeftMin) {
								if (verticalSquare >= 0) {
									if (isNotBlockedType(thisEntity)) {
										thisEntity.setAction(3,0);
									}
									break;
								}
								if (isNotBlockedType(thisEntity)) {
									thisEntity.setAction(11,0);
								}
								break;
							}
							if (rightRotDegree > angleLeftMax && rightRotDegree <= angleBottom) {
								if (verticalSquare >= 0) {
									if (isNotBlockedType(thisEntity)) {
										thisEntity.setAction(3,0);
									}
									break;
								}
								if (isNotBlockedType(thisEntity)) {
									thisEntity.setAction(11,0);
								}
								break;
							}
						} else {
							thisEntity.target = null;
						}
					}
				}
			} else {
				thisEntity.target = null;
			}
			int type = entity.vars[20];
			// The entity falls back to an idle attack action only when it is not recharging, its
			// delay counter has run out, its weapon still has ammunition and no player is in
			// sight.
			if (!charging && entity.vars[9] <= 0) {
				if (levelTable[type][8] > 0 && entity.target == null) {
					switch(entity.facing) {
						case 3:
							entity.setAction(6,0);
							break;
						case 2:
							entity.setAction(12,0);
							break;
						case 1:
							entity.setAction(28,0);
							break;
						case 0:
							entity.setAction(20,0);
							break;
					}
				}
			}
		}
	}

	private static void alertTarget(Sprite entity) {
		// The alert fires only while stats[1] is under 10 and the entity is not already flagged.
		// Setting flags[1] makes it a one-time change. flags[6] suppresses the reaction animation
		// but not the flags.
		if (entity.stats[1] < 10 && !entity.flags[1]) {
			if (!entity.flags[6]) {
				switch(entity.facing) {
					case 3:
						entity.setAction(7,0);
						break;
					case 2:
						entity.setAction(15,0);
						break;
					case 1:
						entity.setAction(31,0);
						break;
					case 0:
						entity.setAction(23,0);
						break;
				}
			}
			entity.flags[1] = true;
			entity.flags[2] = true;
		}
	}

	private void checkGameOver() {
		// After death, frameCount gives a delay of more than 40 frames before anything happens.
		// While cameraX2 is positive, one unit is used up to change to state 2 and the state is
		// saved. At zero the game-over image is loaded and state 11 is entered.
		if (player.flags[1] && ++frameCount > 40) {
			if (cameraX2 > 0) {
				Controller.changeState(2);
				--cameraX2;
				SmsPurchaseScreen.saveState();
			} else {
				Geometry.openPack("/gameover.pak");
				gameOverImage = Geometry.loadImage(0);
				Geometry.closePack();
				Controller.initState(11);
				Controller.changeState(11);
			}
		}
	}

	public static void resetPlayer() {
		player.vars[16] = 30;
		player.vars[17] = 0;
		player.flags[1] = false;
		player.flags[3] = false;
		player.flags[2] = false;
		// The restored stats[1] comes from coins, so that value must be set before this is called.
		player.stats[1] = coins;
		player.mode = 2;
		switch (player.kind) {
			case 0:
				player.setAction(8,0);
				break;
		}
		player.visible = true;
	}

	private void updateState(Sprite k1, int j1, int j2) {
		byte dirIndex = getDirectionIndex(k1);
		switch (k1.action) {
			case 0:
			case 4:
			case 8:
			case 12:
				switch (k1.action) {
					case 0:
						k1.facing = 3;
						break;
					case 4:
						k1.facing = 2;
						break;
					case 8:
						k1.facing = 1;
						break;
					case 12:
						k1.facing = 0;
						break;
				}

				k1.x = 0;
				k1.y = 0;
				k1.animate();

				if (k1.target != null) {
					k1.vars[9] = dirIndex;
					turnTowardTarget(500, k1, animationData);
				}

				// The input checks run in order and each one overrides the last. A nonzero j2
				// therefore wins over j1 when both are set.
				if (j1 == 1) {
					k1.setAction(14,0);
					k1.facing = 0;
				}

				if (j1 == -1) {
					k1.setAction(10,0);
					k1.facing = 1;
				}

				if (j2 == 1) {
					k1.setAction(2,0);
					k1.facing = 3;
				}

				if (j2 == -1) {
					k1.setAction(6,0);
					k1.facing = 2;
				}
				break;
			case 2:
				k1.animate();

				if (j2 == 0 && j1 == 0) {
					k1.setAction(0,0);
					k1.facing = 3;
				}

				if (j2 == 0 && j1 != 0) {
					if (j1 == 1) {
						k1.setAction(14,0);
						k1.facing = 0;
					} else {
						k1.setAction(10,0);
						k1.facing = 1;
					}
				}

				if (j2 == -1) {
					k1.setAction(6,0);
					k1.facing = 2;
					return;
				}
				break;
			case 3:
			case 7:
			case 11:
			case 15:
				k1.x = 0;
				k1.y = 0;
				k1.animate();

				if (j1 == 1) {
					k1.setAction(14,0);
					k1.facing = 0;
				}
				if (j1 == -1) {
					k1.setAction(10,0);
					k1.facing = 1;
				}
				if (j2 == 1) {
					k1.setAction(2,0);
					k1.facing = 3;
				}
				if (j2 == -1) {
					k1.setAction(6,0);
					k1.facing = 2;
				}
				// vars[15] counts ticks between retargeting, so the sprite turns toward its target
				// only once every walkTicks+1 ticks.
				if (k1.vars[15]++ == walkTicks) {
					if (k1.target != null) {
						k1.vars[9] = dirIndex;
						turnTowardTarget(500, k1, animationData);
					}
					k1.vars[15] = 0;
					return;
				}
				break;
			case 6:
				k1.animate();
				if (j2 == 0 && j1 == 0) {
					k1.setAction(4,0);
					k1.facing = 2;
				}
				if (j2 == 0 && j1 != 0) {
					if (j1 == 1) {
						k1.setAction(14,0);
						k1.facing = 0;
					} else {
						k1.setAction(10,0);
						k1.facing = 1;
					}
				}

				if (j2 == 1) {
					k1.setAction(2,0);
					k1.facing = 3;
					return;
				}
				break;
			case 10:
				k1.animate();

				if (j2 == 0 && j1 == 0) {
					k1.setAction(8,0);
					k1.facing = 1;
				}

				if (j2 != 0) {
					if (j2 == 1) {
						k1.setAction(2,0);
						k1.facing = 3;
					} else {
						k1.setAction(6,0);
						k1.facing = 2;
					}
				}

				if (j1 == 1) {
					k1.setAction(14,0);
					k1.facing = 0;
					return;
				}
				break;
			case 14:
				k1.animate();

				if (j2 == 0 && j1 == 0) {
					k1.setAction(12,0);
					k1.facing = 0;
				}

				if (j2 != 0) {
					if (j2 == 1) {
						k1.setAction(2,0);
						k1.facing = 3;
					} else {
						k1.setAction(6,0);
						k1.facing = 2;
					}
				}

				if (j1 == -1) {
					k1.setAction(10,0);
					k1.facing = 1;
					return;
				}
				break;
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
				k1.x = 0;
				k1.y = 0;
				// vars[10] counts ticks up to attackTicks. Until it reaches attackTicks the sprite
				// only keeps turning toward its target and does not fire.
				if (k1.vars[10]++ != attackTicks) {
					turnTowardTarget(500, k1, animationData);
					return;
				}
				k1.vars[10] = attackTicks;
				if (k1.frame == 0 && k1.vars[9] == 0) {
					turnTowardTarget(500, k1, animationData);

					// After attackRounds volleys, bit 0 of vars[8] decides what happens next. If
					// it is set, the sprite goes back to a sight action and keeps its target. If
					// it is clear, the target is dropped and the sprite goes to idle or walk
					// depending on whether it was moving.
					if (++k1.vars[11] == attackRounds) {
						k1.vars[11] = 0;
						if ((k1.vars[8] & 1) != 0) {
							k1.vars[15] = 0;
							k1.vars[10] = 0;
							switch(k1.facing) {
								case 0:
									k1.setAction(15,0);
									break;
								case 1:
									k1.setAction(11, 0);
									break;
								case 2:
									k1.setAction(7, 0);
									break;
								case 3:
									k1.setAction(3, 0);
									break;
							}
						} else {
							k1.vars[10] = 0;
							k1.target = null;

							if (k1.x == 0 && k1.y == 0) {
								switch(k1.facing) {
									case 0:
										k1.setAction(12, 0);
										break;
									case 1:
										k1.setAction(8, 0);
										break;
									case 2:
										k1.setAction(4, 0);
										break;
									case 3:
										k1.setAction(0, 0);
										break;
								}
							} else {
								switch(k1.facing) {
									case 0:
										k1.setAction(14, 0);
										break;
									case 1:
										k1.setAction(10, 0);
										break;
									case 2:
										k1.setAction(6, 0);
										break;
									case 3:
										k1.setAction(2, 0);
										break;
								}
							}
						}
					}
				}

				// vars[9] works as a delay counter. A shot is fired only after it counts up to
				// dirIndex and the one-shot animation has finished. It is then reset to 0 so the
				// next volley waits again.
				if (k1.vars[9]++ != dirIndex) {
					break;
				}
				k1.vars[9] = dirIndex;
				if (!k1.animateOnce()) {
					break;
				}
				k1.vars[9] = 0;
				fireInDirections(k1);
				k1.frame = 0;
				return;
			case 24:
			case 25:
			case 26:
			case 27:
				// While stats[4] is positive the sprite is frozen in place and its recoil timer
				// does not advance.
				if (k1.stats[4] > 0) {
					k1.x = 0;
					k1.y = 0;
					return;
				}

				k1.x = 0;
				k1.y = 0;
				k1.animate();

				// After 8 recoil ticks the sprite returns to the idle action for its facing, which
				// is always 12, 8, 4 or 0.
				if (++k1.vars[17] >= 8) {
					k1.vars[17] = 0;
					switch(k1.facing) {
						case 0:
							k1.setAction(12, 0);
							break;
						case 1:
							k1.setAction(8, 0);
							break;
						case 2:
							k1.setAction(4, 0);
							break;
						case 3:
							k1.setAction(0, 0);
							break;
					}
					return;
				}

				if (k1.vars[17] > 4) {
					break;
				}

				// knockback slows down each frame
				int i2 = (k1.params[2] -= 100) <= 0 ? 0 : MathUtil.max(0, k1.params[2]);

				byte aq = k1.vars[18];
				byte ar = k1.vars[19];

				// The length is the fixed-point magnitude of the (vars[18], vars[19]) vector. It
				// scales params[0] and params[1], so those two act as a direction and this length
				// as the strength.
				int i3 = MathUtil.sqrt(MathUtil.toFixed(aq*aq + ar*ar));

				int l1 = MathUtil.mul(MathUtil.mul(i3, i2), k1.params[0]);

				int i1 = MathUtil.mul(MathUtil.mul(i3, i2), k1.params[1]);

				k1.x = MathUtil.toInt(l1);
				k1.y = MathUtil.toInt(i1);
				return;
			default:
				break;
		}
	}

	private void updateAnimation(Sprite k1) {
		switch (k1.action) {
			case 0:
			case 4:
			case 8:
			case 12:
				switch (k1.action) {
					case 0:
						k1.facing = 3;
						break;

					case 4:
						k1.facing = 2;
						break;

					case 8:
						k1.facing = 1;
						break;

					case 12:
						k1.facing = 0;
						break;
				}

				k1.x = 0;
				k1.y = 0;
				k1.animate();

				if (k1.target != null && k1.vars[26]++ == chaseTicks) {
					k1.vars[26] = 0;
					aimAtTarget(500, k1);
				}

				return;

			case 3:
			case 7:
			case 11:
			case 15:
				k1.x = 0;
				k1.y = 0;
				k1.animate();

				if (k1.vars[15]++ == codeK) {
					k1.vars[15] = 0;
					if (k1.target != null) {
						aimAtTarget(500, k1);
					}
				}

				break;

			case 24:
			case 25:
			case 26:
			case 27:
				if (k1.stats[4] > 0) {
					k1.x = 0;
					k1.y = 0;
					return;
				}

				k1.x = 0;
				k1.y = 0;
				k1.animate();

				if (++k1.vars[17] >= 8) {
					k1.vars[17] = 0;
					switch(k1.facing) {
						case 0:
							k1.setAction(12, 0);
							break;
						case 1:
							k1.setAction(8, 0);
							break;
						case 2:
							k1.setAction(4, 0);
							break;
						case 3:
							k1.setAction(0, 0);
							break;
					}
					return;
				}

				if (k1.vars[17] > 4) {
					break;
				}

				// knockback slows down each frame
				int speed = (k1.params[2] -= 100) <= 0 ? 0 : MathUtil.max(0, k1.params[2]);

				byte aq = k1.vars[18];
				byte ar = k1.vars[19];

				int length = MathUtil.sqrt(MathUtil.toFixed(aq*aq + ar*ar));

				int dx = MathUtil.mul(MathUtil.mul(length, speed), k1.params[0]);

				int dy = MathUtil.mul(MathUtil.mul(length, speed), k1.params[1]);

				k1.x = MathUtil.toInt(dx);
				k1.y = MathUtil.toInt(dy);
				return;

			case 36:
			case 37:
			case 38:
			case 39:
				k1.x = 0;
				k1.y = 0;
				int i = k1.frame;
				if (k1.animateOnce()) {
					++k1.vars[11];
					if (k1.vars[11] == codeJ) {
						k1.vars[11] = 0;

						switch(k1.facing) {
							case 0:
								k1.setAction(12, 0);
								break;

							case 1:
								k1.setAction(8, 0);
								break;

							case 2:
								k1.setAction(4, 0);
								break;

							case 3:
								k1.setAction(0, 0);
								break;
						}

						// The target is dropped when bit 0 of vars[8] is clear or the target's
						// stats[1] is negative. With bit 0 set the sprite keeps chasing the same
						// target after the attack ends.
						if ((k1.vars[8] & 1) == 0 || k1.target.stats[1] < 0) {
							k1.target = null;
						}
					} else {
						// Rewinding to frame 2 repeats the tail of the attack, including frame 4,
						// so each of the codeJ rounds releases its own projectile.
						k1.frame = 2;
					}
				} else {
					// launch a projectile toward the target on the release frame
					if (k1.frame == 4 && i != 4) {
						Sprite sprite = null;
						switch(k1.action) {
							case 36:
								sprite = spawnBurst(31, k1.posX, k1.posY, (byte)3);
								break;
							case 37:
								sprite = spawnBurst(31, k1.posX, k1.posY, (byte)3);
								break;
							case 38:
								sprite = spawnBurst(31, k1.posX, k1.posY, (byte)3);
								break;
							case 39:
								sprite = spawnBurst(31, k1.posX, k1.posY, (byte)3);
								break;
						}
						sprite.target = k1.target;
						sprite.params = new int[5];
						sprite.params[0] = k1.posX;
						sprite.params[1] = k1.posY;
						sprite.vars = new byte[1];
						int j = k1.target.posX - k1.posX;
						int k = k1.target.posY - k1.posY;
						int l = j * j + k * k;
						// Unit direction in fixed point: the offset divided by the square root of
						// the squared distance. For an offset of (30, 40) the distance is 50, so
						// the components are 0.6 and 0.8. A target on the same spot gives a zero
						// divisor.
						int i1 = MathUtil.div(MathUtil.toFixed(j), MathUtil.sqrt(MathUtil.toFixed(l)));
						int j1 = MathUtil.div(MathUtil.toFixed(k), MathUtil.sqrt(MathUtil.toFixed(l)));

						sprite.params[2] = i1;
						sprite.params[3] = j1;
						sprite.vars[0] = 7;

						// Distance bands use the squared distance, so 50000 is about 224 pixels
						// and 500 about 22. A squared distance of 50000 or more keeps the default
						// value 7, and each nearer band lowers the stored value by one, down to 1
						// under 500.
						if (l < 50000 && l >= 30000) {
							sprite.vars[0] = 6;
						}

						if (l < 30000 && l >= 15000) {
							sprite.vars[0] = 5;
						}

						if (l < 15000 && l >= 8000) {
							sprite.vars[0] = 4;
						}

						if (l < 8000 && l >= 4000) {
							sprite.vars[0] = 3;
						}

						if (l < 4000 && l >= 500) {
							sprite.vars[0] = 2;
						}

						if (l < 500) {
							sprite.vars[0] = 1;
						}
					}
				}
				break;
			default:
				break;
		}
	}
}
