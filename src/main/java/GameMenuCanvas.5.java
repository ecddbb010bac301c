public class GameMenuCanvas extends BaseCanvas {
    private TileMap scene2;
    private SoundEffect fontLarge;
    private SoundEffect changeSfx;
    private SoundEffect countdownSfx;
    private SoundEffect goSfx;
    private SoundEffect crashEffect;
    private int posX[];
    private int posY[];
    private boolean active;
    private int mode;
    private int hours;
    private int lapMinutes;
    private int lapSeconds;
    private int lapTimes [];
    private int clockHours;
    private int clockMinutes;
    private int clockTicks;
    private boolean needsRedraw;
    private int countdown;
    private boolean finished;
    private int gaugeMaxValues[];
    private int playerIndex;
    private int gaugeMeters[];
    private int leftOffset;
    private int age[];
    private int angles [];
    private int impulseY[];
    private int cellStarts[];
    private int energy [];
    private boolean cycleDone;
    private int rayX[];
    private int rayY[];
    private int rayLength [];
    private int motorSlots;
    private int alive[];
    private int flashTimer;
    private int finishTimer;
    private int hitCounts[];
    private boolean blinkSuppressed;
    private int bonusTimer;
    private boolean bonusReady;
    private int coinCount;
    private boolean bonusFlag;
    private int bonusCount;
    private int carCount;
    private int alertTimer;
    private int checkpointCount;
    private int checkpointDelay;
    private int checkpointIndex;
    private boolean hasCheckpoints;
    private int cupLimit1;
    private int cupLimit2;
    private int cupLimit3;
    private int cupLimit4;
    private int cupIndex;
    public int score;
    private StringBuffer nameBuffer;
    private int markedIndex;
    private int mode2;
    private boolean hasBottomBar;

    private void tick() {
        if (finished) {
            countdown--;
            if (softLeftHeld && frameCounter == 13) {
                if (mode == 2 && active) {
                    fontLarge.setup();
                }
                needsRedraw = true;
                enterState(8);
            } else if (softRightHeld && frameCounter == 13) {
                if (mode == 2 && active) {
                    fontLarge.setup();
                }
                clearKeys();
                finished = false;
                hasBottomBar = false;
            }
        } else if (countdown < 0) {
            if (countdown == -36) {
                if (fireHeld || key5Held) {
                    if (mode == 2 && active && frameCounter == 13) {
                        countdownSfx.setup();
                    }
                } else {
                    countdown = -37;
                }
            } else {
                if (countdown == -1) {
                    if (mode == 2 && active && frameCounter == 13) {
                        goSfx.setup();
                    }
                } else if ((-countdown) % 12 == 1 && mode == 2 && active && frameCounter == 13) {
                    countdownSfx.setup();
                }
                if ((softLeftHeld || softRightHeld) && frameCounter == 13) {
                    if (mode == 2 && active) {
                        fontLarge.setup();
                    }
                    clearKeys();
                    finished = true;
                    hasBottomBar = true;
                }
            }
        } else {
            if ((softLeftHeld || softRightHeld) && frameCounter == 13) {
                if (mode == 2 && active) {
                    fontLarge.setup();
                }
                clearKeys();
                finished = true;
                hasBottomBar = true;
                return;
            }
            if (flashTimer > 0) {
                flashTimer--;
            }
            if (alertTimer > 0) {
                alertTimer--;
            }
            if (blinkSuppressed && frameCounter == 13) {
                bonusTimer++;
                for (int i = 0; i < carCount; i++) {
                    hitCounts[i] = 0;
                }
                if (bonusTimer < 50) {
                    for (int i = 0; i < carCount; i++) {
                        updateCar(i);
                    }
                }
                if (bonusTimer <= (100 + 25)) {
                    return;
                }
                saveRecords();
                needsRedraw = true;
                releaseSlot();
                if (mode2 == 3) {
                    this.markedIndex = insertScore(this.score, nameBuffer.toString(), 0);
                    if (this.markedIndex == -1) {
                        enterState(8);
                    } else {
                        enterState(10);
                    }
                } else if (mode2 == 1) {
                    enterState(26);
                } else if (mode2 == 0 || mode2 == 2) {
                    enterState(8);
                } else if (mode2 == 4) {
                    int maxRank = 1;
                    if (cupIndex >= 1 && cupIndex < cupLimit2) {
                        maxRank = 3;
                    } else if (cupIndex >= cupLimit2 && cupIndex < cupLimit3) {
                        maxRank = 2;
                    }
                    if (leftOffset <= maxRank) {
                        int value = getValue(12);
                        cupIndex++;
                        if (cupIndex == cupLimit2) {
                            if (value < 1) {
                                value = 1;
                            }
                        } else if (cupIndex == cupLimit3) {
                            if (value < 2) {
                                value = 2;
                            }
                        } else if (cupIndex == cupLimit4) {
                            if (value < 3) {
                                value = 3;
                            }
                        } else if (cupIndex > cupLimit1) {
                            cupIndex = 1;
                            if (value < 4) {
                                value = 4;
                            }
                        }
                        setValue(12, value);
                        setValue(5, cupIndex);
                        saveRecords();
                        cycleDone = true;
                    } else {
                        cycleDone = false;
                        enterState(17);
                    }
                    enterState(17);
                } else if (mode2 == 5) {
                    bonusReady = false;
                    if (getValue(6) == 1) {
                        if (leftOffset <= 2) {
                            bonusReady = true;
                        }
                    } else if (getValue(6) == 2) {
                        if (bonusFlag) {
                            bonusReady = true;
                        }
                    } else if (getValue(6) == 3) {
                        if (bonusCount == coinCount) {
                            bonusReady = true;
                        }
                    } else if (getValue(6) == 4 && bonusFlag && leftOffset == 1) {
                        bonusReady = true;
                    }
                    if (bonusReady) {
                        int value2 = getValue(6);
                        value2++;
                        setValue(6, value2);
                        setValue(7, -1);
                        saveRecords();
                    }
                    enterState(25);
                }
            } else {
                this.checkpointDelay--;
                if (!this.hasCheckpoints) {
                    if (this.checkpointDelay <= -300 && this.checkpointCount > 0) {
                        this.hasCheckpoints = true;
                        if (this.checkpointCount > 1) {
                            this.checkpointIndex = nextRandom(this.checkpointCount);
                        } else {
                            this.checkpointIndex = 0;
                        }
                        this.checkpointDelay = 300 + nextRandom(300 / 2);
                    }
                } else if (this.checkpointDelay <= 0) {
                    if (this.checkpointCount > 1) {
                        this.checkpointIndex = nextRandom(this.checkpointCount);
                    } else {
                        this.checkpointIndex = 0;
                    }
                    this.checkpointDelay = 300 + nextRandom(300 / 2);
                }
                if (hitCounts[playerIndex] > 0) {
                    int dim1 = this.width;
                    if (dim1 < height) {
                        dim1 = height;
                    }
                    int dim2 = dim1 + (dim1 >> 2);
                    for (int ray = 0; ray < motorSlots; ray++) {
                        if (rayLength[ray] != -1) {
                            int startX = rayX[ray];
                            int startY = rayY[ray];
                            int endX = startX;
                            int endY = startY + rayLength[ray];
                            rayY[ray] = rayY[ray] - (4 + (energy[playerIndex] >> 8));
                            if (rayY[ray] < 0) {
                                // Respawn the ray below the screen with a new random length and column
                                int minLength = dim2 >> 4;
                                rayLength[ray] = minLength + nextRandom(minLength);
                                rayY[ray] = dim2;
                                rayX[ray] = nextRandom(dim2);
                            }
                        }
                    }
                }
                for (int car = 0; car < carCount; car++) {
                    if (hitCounts[car] > 0) {
                        hitCounts[car] = hitCounts[car] - 1;
                        if (hitCounts[car] <= 0 && energy[car] > (gaugeMaxValues[car] >> 1)) {
                            energy[car] = gaugeMaxValues[car] >> 1;
                        }
                    }
                }
                if (mode2 == 2) {
                    this.clockTicks--;
                    if (this.clockTicks < 0) {
                        this.clockTicks = 19;
                        this.clockMinutes--;
                        if (this.clockMinutes < 0) {
                            this.clockMinutes = 59;
                            this.clockHours--;
                            if (this.clockHours < 0) {
                                blinkSuppressed = true;
                                if (frameCounter == 13) {
                                    selectSlot(1);
                                }
                                this.clockTicks = 0;
                                this.clockMinutes = 0;
                                this.clockHours = 0;
                            }
                        }
                    }
                } else {
                    this.clockTicks++;
                    if (this.clockTicks >= 20) {
                        this.clockTicks = 0;
                        this.clockMinutes++;
                        if (this.clockMinutes > 59) {
                            this.clockMinutes = 0;
                            this.clockHours++;
                        }
                    }
                }
                this.lapSeconds++;
                if (this.lapSeconds >= 20) {
                    this.lapSeconds = 0;
                    this.lapMinutes++;
                    if (this.lapMinutes > 59) {
                        this.lapMinutes = 0;
                        this.hours++;
                    }
                }
                if (finishTimer > 0) {
                    finishTimer--;
                }
                stop();
                for (int car = 0; car < carCount; car++) {
                    cellStarts[car] = 0;
                    impulseY[car] = 0;
                }
                // Resolve collisions between every pair of cars
                for (int car = 0; car < carCount; car++) {
                    if (alive[car] == -1) {
                        int carX = posX[car] >> 8;
                        int carY = posY[car] >> 8;
                        int carAngle = angles[car];
                        int carEnergy = energy[car];
                        for (int other = car + 1; other < carCount; other++) {
                            if (alive[other] >= -1) {
                                int otherX = posX[other] >> 8;
                                int otherY = posY[other] >> 8;
                                int dx = otherX - carX;
                                int dy = otherY - carY;
                                int distance = intSqrt((dx * dx) + (dy * dy));
                                int minDistance = 0 + 12;
                                int overlap = distance - minDistance;
                                if (overlap < 0) {
                                    int push = (-(overlap << 8)) / minDistance;
                                    int pushX = dx * push;
                                    int pushY = dy * push;
                                    int halfPushX = pushX >> 1;
                                    int halfPushY = pushY >> 1;
                                    cellStarts[car] = cellStarts[car] - halfPushX;
                                    impulseY[car] = impulseY[car] - halfPushY;
                                    if (alive[other] == -1) {
                                        cellStarts[other] = cellStarts[other] + halfPushX;
                                        impulseY[other] = impulseY[other] + halfPushY;
                                    }
                                    int angleDiff = carAngle - angles [other];
                                    if (angleDiff < 0) {
                                        angleDiff = -angleDiff;
                                    }
                                    int energyDiff = carEnergy - energy [other];
                                    if (energyDiff < 0) {
                                        energyDiff = -energyDiff;
                                    }
                                    if (angleDiff > 164 || energyDiff > 1024) {
                                        if (hitCounts[car] <= 0 || car != playerIndex) {
                                            if (car == playerIndex && mode == 2 && active && frameCounter == 13) {
                                                crashEffect.setup();
                                            }
                                            hitCounts[car] = 0;
                                            alive[car] = 0;
                                            energy[car] = 0;
                                            if (mode2 == 3 && playerIndex == car) {
                                                this.score -= 100;
                                                if (this.score < 0) {
                                                    this.score = 0;
                                                }
                                            }
                                        }
                                        if (alive[other] == -1 && (hitCounts[other] <= 0 || other != playerIndex)) {
                                            if (mode2 == 3 && playerIndex == other) {
                                                this.score -= 100;
                                                if (this.score < 0) {
                                                    this.score = 0;
                                                }
                                            }
                                            if (other == playerIndex && mode == 2 && active && frameCounter == 13) {
                                                crashEffect.setup();
                                            }
                                            hitCounts[other] = 0;
                                            alive[other] = 0;
                                            energy[other] = 0;
                                        }
                                    } else if (age [car] > age[other]) {
                                        if (alive[other] == -1) {
                                            energy[other] = (energy[other] * 3) >> 2;
                                        }
                                        energy[car] = (energy[car] * 19) >> 4;
                                    } else {
                                        energy[car] = (energy[car] * 3) >> 2;
                                        if (alive[other] == -1) {
                                            energy[other] = (energy[other] * 19) >> 4;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                int oldPlayerX = posX[playerIndex];
                int oldPlayerY = posY[playerIndex];
                boolean playerUpdated = true;
                for (int car = 0; car < carCount; car++) {
                    if (!updateCar(car) && car == playerIndex) {
                        playerUpdated = false;
                    }
                }
                if (!blinkSuppressed) {
                    this.leftOffset = carCount;
                    int playerMeter = gaugeMeters[playerIndex];
                    int playerAge = age[playerIndex];
                    for (int car = 0; car < carCount; car++) {
                        if (car != playerIndex) {
                            if (gaugeMeters[car] < playerMeter) {
                                this.leftOffset--;
                            } else if (gaugeMeters[car] == playerMeter && age[car] < playerAge) {
                                this.leftOffset--;
                            }
                        }
                    }
                }
                if (playerUpdated) {
                    // Scroll the camera towards a point ahead of the player's movement
                    int aheadX = oldPlayerX + ((posX[playerIndex] - oldPlayerX) << 3);
                    int aheadY = oldPlayerY + ((posY[playerIndex] - oldPlayerY) << 3);
                    int pixelX = aheadX >> 8;
                    int pixelY = aheadY >> 8;
                    int offsetX = pixelX - (scene2.scrollX + (this.width >> 1));
                    int offsetY = pixelY - (scene2.scrollY + (height >> 1));
                    int stepX = offsetX >> 1;
                    int stepY = offsetY >> 1;
                    if (stepX != 0) {
                        scene2.scrollHorizontal(stepX);
                    }
                    if (stepY != 0) {
                        scene2.scrollVertical(stepY);
                    }
                }
                if (softRightHeld && frameCounter == 13) {
                    if (mode == 2 && active) {
                        fontLarge.setup();
                    }
                    needsRedraw = true;
                    enterState(14);
                }
            }
        }
    }
}
