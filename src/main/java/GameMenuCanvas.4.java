public class GameMenuCanvas extends GameCanvas {
    private boolean active;
    private int mode;
    private SoundEffect menuEffect;
    private SoundEffect changeSfx;
    private SoundEffect lapEffect;
    private SoundEffect crashEffect;
    private short[] sectorTable;
    private int raceMode;
    private int raceTicks;
    public int score;
    private TileMap tileMap;
    private int cupIndex;
    private int lapTotal;
    private int carCount;
    private int playerIndex;
    private int[] boostTimer;
    private int racePosition;
    private int finishTimer;
    private int[] posX;
    private int[] posY;
    private int[] impulseX;
    private int[] impulseY;
    private int[] altitude;
    private int[] bumpOffset;
    private int[] groundHeight;
    private int[] rampLevel;
    private int[] lastDirX;
    private int[] crashTimer;
    private int[] airFrame;
    private int[] sectorIndex;
    private int[] speed;
    private int[] jumpPower;
    private int[] acceleration;
    private int[] maxSpeed;
    private int[] heading;
    private int[] turnRate;
    private int[] lookAhead;
    private boolean[] wrongWay;
    private Sprite[] sprites;
    private int[] sectorProgress;
    private int[] lapsDone;
    private boolean[][] sectorsVisited;
    private int[] trackX;
    private int[] trackY;
    private boolean raceFinished;
    private int crossingDirection;
    private boolean bonusActive;
    private int bonusIndex;
    private int[] bonusX;
    private int[] bonusY;
    private int clockMinutes;
    private int clockSeconds;
    private int clockTicks;
    private int recordMinutes;
    private int recordSeconds;
    private int recordTicks;
    private int lapMinutes;
    private int lapSeconds;
    private int lapTicks;
    private int bestLapMinutes;
    private int bestLapSeconds;
    private int bestLapTicks;
    private int sectorCount;
    private int[] sectorTiles;
    private int[] midX;
    private int[] midY;
    private int[] sectorLength;
    private boolean[] sectorFlipped;
    private int[] outerX;
    private int[] outerY;
    private int[] edgeX;
    private int[] edgeY;
    private int recordFlashTimer;
    private int messageId;
    private int messageTimer;
    private boolean newRecord;
    private int lapsLed;
    private int gapDisplayTimer;
    private int gapState;
    private int gapLap;
    private boolean gapPlayerFirst;
    private int markMinutes;
    private int markSeconds;
    private int markTicks;
    private int gapMinutes;
    private int gapSeconds;
    private int gapTicks;
    private int firstTierEnd;
    private int secondTierEnd;

    // Moves one car for one tick; returns false while the car is in its crash animation.
    private boolean updateCar(int car) {
        if (jumpPower[car] > 0) {
            jumpPower[car] -= 384;
            if (jumpPower[car] <= 0) {
                jumpPower[car] = 0;
            }
            int lift = jumpPower[car] >> 1;
            if (lift > 2048) {
                lift = 2048;
            }
            altitude[car] += lift * 4;
        } else {
            if (crashTimer[car] > -1) {
                if ((raceTicks & 1) == 0) {
                    sprites[car].ticksLeft = 2;
                    if (crashTimer[car] >= 6) {
                        sprites[car].frameIndex = 33;
                    } else {
                        sprites[car].frameIndex = 28 + crashTimer[car];
                    }
                    crashTimer[car]++;
                    if (crashTimer[car] >= 20) {
                        // put the car back on the track
                        crashTimer[car] = -32;
                        if (rampLevel[car] <= 0) {
                            posX[car] = trackX[car] << 8;
                        }
                        posY[car] = trackY[car] << 8;
                        speed[car] = maxSpeed[car] >> 2;
                        switch (tileMap.getCellAttribute(trackX[car] >> 3, trackY[car] >> 3)) {
                            case 38:
                                heading[car] = 256;
                                break;
                            case 39:
                                heading[car] = 384;
                                break;
                            case 40:
                                heading[car] = 512;
                                break;
                            case 41:
                                heading[car] = 640;
                                break;
                            case 42:
                                heading[car] = 768;
                                break;
                            case 43:
                                heading[car] = 896;
                                break;
                            case 44:
                                heading[car] = 0;
                                break;
                            case 45:
                                heading[car] = 128;
                                break;
                            default:
                                break;
                        }
                        int respawnHeading = heading[car];
                        respawnHeading += 32;
                        int direction = respawnHeading >> 6;
                        if (direction < 9) {
                            sprites[car].frameIndex = direction;
                            sprites[car].flippedX = false;
                        } else {
                            sprites[car].frameIndex = 16 - direction;
                            sprites[car].flippedX = true;
                        }
                        if (car == playerIndex && !raceFinished) {
                            tileMap.setPosition(trackX[car] - (width >> 1), trackY[car] - (height >> 1));
                        }
                    }
                    sprites[car].advance();
                }
                return false;
            }
            if (crashTimer[car] < -1) {
                crashTimer[car]++;
            }
        }
        int startHeading = heading[car];
        boolean goingWrongWay = false;
        int turnStep = 0;
        boolean turnLeft = false;
        boolean turnRight = false;
        int spareX = 0;
        int spareY = 0;
        int spriteOverride = -1;
        int moveSpeed = speed[car];
        if (jumpPower[car] == 0) {
            boolean accelerate;
            boolean brake;
            if (car == playerIndex) {
                turnLeft = leftHeld;
                turnRight = rightHeld;
                if (boostTimer[car] <= 0) {
                    accelerate = upHeld;
                    brake = downHeld;
                } else {
                    upHeld = true;
                    downHeld = false;
                    accelerate = true;
                    brake = false;
                }
            } else {
                // computer car: steer towards the direction of the tile ahead
                int degrees = heading[car] * 360 >> 10;
                int sinX = sin(degrees);
                int sinY = sin(degrees - 90);
                int aheadX = sinX * lookAhead[car] >> 8;
                int aheadY = sinY * lookAhead[car] >> 8;
                int aheadTile = tileMap.getCellAttribute(posX[car] + aheadX >> 11, posY[car] + aheadY >> 11);
                int currentHeading = heading[car];
                int targetHeading = currentHeading;
                switch (aheadTile) {
                    case 1:
                    case 9:
                    case 11:
                    case 14:
                    case 22:
                    case 30:
                    case 38:
                        targetHeading = 256;
                        break;
                    case 2:
                    case 15:
                    case 23:
                    case 31:
                    case 39:
                        targetHeading = 384;
                        break;
                    case 3:
                    case 16:
                    case 24:
                    case 32:
                    case 40:
                        targetHeading = 512;
                        break;
                    case 4:
                    case 17:
                    case 25:
                    case 33:
                    case 41:
                        targetHeading = 640;
                        break;
                    case 5:
                    case 10:
                    case 12:
                    case 18:
                    case 26:
                    case 34:
                    case 42:
                        targetHeading = 768;
                        break;
                    case 6:
                    case 19:
                    case 27:
                    case 35:
                    case 43:
                        targetHeading = 896;
                        break;
                    case 7:
                    case 20:
                    case 28:
                    case 36:
                    case 44:
                        targetHeading = 0;
                        break;
                    case 8:
                    case 21:
                    case 29:
                    case 37:
                    case 45:
                        targetHeading = 128;
                        break;
                    case 13:
                        if (crossingDirection == 0) {
                            targetHeading = 768;
                        } else if (crossingDirection == 1) {
                            targetHeading = 256;
                        } else if (crossingDirection == 2) {
                            targetHeading = 0;
                        } else {
                            targetHeading = 512;
                        }
                        break;
                    default:
                        break;
                }
                turnLeft = false;
                turnRight = false;
                accelerate = false;
                brake = false;
                int difference = currentHeading - targetHeading;
                int distance = difference;
                if (distance < 0) {
                    distance = -distance;
                }
                if (distance > 15) {
                    if (distance < 512) {
                        if (difference > 0) {
                            turnLeft = true;
                        } else {
                            turnRight = true;
                        }
                    } else if (difference < 0) {
                        turnLeft = true;
                    } else {
                        turnRight = true;
                    }
                    if (distance < 128) {
                        accelerate = true;
                    } else if (distance >= 192 && distance > 256) {
                        brake = true;
                    }
                    if (speed[car] < 256) {
                        accelerate = true;
                    }
                } else {
                    accelerate = true;
                }
            }
            if (raceFinished) {
                turnLeft = false;
                turnRight = false;
                accelerate = false;
                brake = true;
            }
            if (((turnLeft || turnRight) & (altitude[car] < 3328)) && speed[car] > 0) {
                turnStep = turnRate[car] * speed[car] / maxSpeed[car];
                int minStep = turnRate[car] / 2;
                if (minStep < 1) {
                    minStep = 1;
                }
                if (turnStep < minStep) {
                    turnStep = minStep;
                }
                if (turnLeft) {
                    heading[car] -= turnStep;
                }
                if (turnRight) {
                    heading[car] += turnStep;
                }
                heading[car] &= 0x3ff;
            }
            if (impulseX[car] <= 0 && impulseY[car] <= 0) {
                if (car == playerIndex && getValue(4) == 1 && !brake) {
                    accelerate = true;
                }
            } else {
                accelerate = false;
                brake = true;
            }
            if (boostTimer[car] > 0) {
                if (!accelerate && car != playerIndex) {
                    if (brake) {
                        speed[car] -= acceleration[car] << 1;
                    }
                } else {
                    speed[car] += acceleration[car] << 2;
                }
                if (speed[car] > maxSpeed[car] * 5 / 4) {
                    speed[car] = maxSpeed[car] * 5 / 4;
                }
            } else {
                if (accelerate) {
                    speed[car] += acceleration[car];
                } else if (brake) {
                    speed[car] -= acceleration[car] << 1;
                }
                int topSpeed = maxSpeed[car];
                if (car != playerIndex && raceTicks < 200) {
                    topSpeed = topSpeed * 6 >> 3;
                }
                if (speed[car] > topSpeed) {
                    speed[car] = topSpeed;
                }
            }
            if (speed[car] < 0) {
                speed[car] = 0;
            }
        }
        if (moveSpeed > 0 || impulseX[car] > 0 || impulseY[car] > 0) {
            int movingHeading = heading[car];
            int degrees = movingHeading * 360 >> 10;
            int sinX = sin(degrees);
            int sinY = sin(degrees - 90);
            int x = posX[car];
            int y = posY[car];
            int velocityX = (sinX * moveSpeed >> 8) + impulseX[car];
            int velocityY = (sinY * moveSpeed >> 8) + impulseY[car];
            if (bonusActive && !raceFinished) {
                int bonusDx = (x >> 8) - bonusX[bonusIndex];
                int bonusDy = (y >> 8) - bonusY[bonusIndex];
                if (bonusDx > -14 && bonusDx < 14 && bonusDy > -4 && bonusDy < 28) {
                    bonusActive = false;
                    if (raceMode == 3) {
                        if (playerIndex == car) {
                            score += 100;
                        }
                    } else {
                        boostTimer[car] = 125;
                    }
                }
            }
            if (jumpPower[car] == 0) {
                emitParticles(x, y, -velocityX, -velocityY, false, false);
                if (boostTimer[car] > 0) {
                    emitParticles(x, y, -velocityX, -velocityY, false, true);
                    emitParticles(x, y, -velocityX * 2, -velocityY * 2, false, true);
                    emitParticles(x, y, -velocityX * 3, -velocityY * 3, false, true);
                }
            }
            // driving against the direction of the tile
            switch (tileMap.getCellAttribute(x >> 11, y >> 11)) {
                case 1:
                case 9:
                case 11:
                case 14:
                case 38:
                    if (movingHeading > 512) {
                        goingWrongWay = true;
                    }
                    break;
                case 2:
                case 15:
                case 39:
                    if (movingHeading < 128 || movingHeading > 640) {
                        goingWrongWay = true;
                    }
                    break;
                case 3:
                case 16:
                case 40:
                    if (movingHeading < 256 || movingHeading > 768) {
                        goingWrongWay = true;
                    }
                    break;
                case 4:
                case 17:
                case 41:
                    if (movingHeading < 384 || movingHeading > 896) {
                        goingWrongWay = true;
                    }
                    break;
                case 5:
                case 10:
                case 12:
                case 18:
                case 42:
                    if (movingHeading < 512) {
                        goingWrongWay = true;
                    }
                    break;
                case 6:
                case 19:
                case 43:
                    if (movingHeading < 640 && movingHeading > 128) {
                        goingWrongWay = true;
                    }
                    break;
                case 7:
                case 20:
                case 44:
                    if (movingHeading < 768 && movingHeading > 256) {
                        goingWrongWay = true;
                    }
                    break;
                case 8:
                case 21:
                case 45:
                    if (movingHeading < 896 && movingHeading > 384) {
                        goingWrongWay = true;
                    }
                    break;
                case 13:
                    if (crossingDirection == 0 && movingHeading < 512) {
                        goingWrongWay = true;
                    }
                    if (crossingDirection == 1 && movingHeading > 512) {
                        goingWrongWay = true;
                    }
                    if (crossingDirection == 2 && movingHeading > 256 && movingHeading < 768) {
                        goingWrongWay = true;
                    }
                    if (crossingDirection == 3 && (movingHeading < 256 || movingHeading > 768)) {
                        goingWrongWay = true;
                    }
                    break;
                default:
                    break;
            }
            bumpOffset[car] = 0;
            int stepX = velocityX >> 4;
            int stepY = velocityY >> 4;
            int remaining = sqrt(stepX * stepX + stepY * stepY) << 4;
            int totalLength = remaining;
            // move in steps of at most one tile
            while (remaining > 0) {
                int stepLength = remaining;
                if (stepLength > 1792) {
                    stepLength = 1792;
                }
                int moveX = velocityX * stepLength / totalLength;
                int moveY = velocityY * stepLength / totalLength;
                remaining -= 1792;
                int fromX = posX[car];
                int fromY = posY[car];
                int fromTile = tileMap.getCellAttribute(fromX >> 11, fromY >> 11);
                if (jumpPower[car] == 0) {
                    bumpOffset[car] = nextRandom(speed[car] >> 4) & 1;
                    if (fromTile >= 14 && fromTile < 38) {
                        if (fromTile >= 14 && fromTile <= 21) {
                            bumpOffset[car] = nextRandom(speed[car] >> 4) & 7;
                        }
                        switch (fromTile) {
                            case 30:
                                if (moveX < 0) {
                                    moveX = -moveX >> 4;
                                }
                                break;
                            case 31:
                                if (moveX < 0) {
                                    moveX = -moveX >> 4;
                                }
                                if (moveY < 0) {
                                    moveY = -moveY >> 4;
                                }
                                break;
                            case 32:
                                if (moveY < 0) {
                                    moveY = -moveY >> 4;
                                }
                                break;
                            case 33:
                                if (moveX > 0) {
                                    moveX = -moveX >> 4;
                                }
                                if (moveY < 0) {
                                    moveY = -moveY >> 4;
                                }
                                break;
                            case 34:
                                if (moveX > 0) {
                                    moveX = -moveX >> 4;
                                }
                                break;
                            case 35:
                                if (moveX > 0) {
                                    moveX = -moveX >> 4;
                                }
                                if (moveY > 0) {
                                    moveY = -moveY >> 4;
                                }
                                break;
                            case 36:
                                if (moveY > 0) {
                                    moveY = -moveY >> 4;
                                }
                                break;
                            case 37:
                                if (moveX < 0) {
                                    moveX = -moveX >> 4;
                                }
                                if (moveY > 0) {
                                    moveY = -moveY >> 4;
                                }
                                break;
                            default:
                                break;
                        }
                        if (fromTile >= 30 && fromTile <= 37) {
                            crashTimer[car] = 0;
                            speed[car] = 0;
                            if (car == playerIndex && mode == 2 && active && screenState == 13) {
                                crashEffect.setup();
                            }
                            if (raceMode == 3 && playerIndex == car) {
                                score -= 25;
                                if (score < 0) {
                                    score = 0;
                                }
                            }
                        }
                        int slowLimit = maxSpeed[car] / 2;
                        if (slowLimit < 1) {
                            slowLimit = 1;
                        }
                        if (speed[car] > slowLimit) {
                            int slowdown = maxSpeed[car] >> 3;
                            if (slowdown < 1) {
                                slowdown = 1;
                            }
                            speed[car] -= slowdown;
                        }
                    }
                    if (speed[car] > maxSpeed[car] >> 1 && turnStep > turnRate[car] >> 1) {
                        addLine(fromX >> 8, fromY >> 8, (fromX + moveX) >> 8, (fromY + moveY) >> 8);
                    }
                } else {
                    spriteOverride = 34;
                }
                int sourceTile = fromTile;
                if (sourceTile >= 38 && sourceTile <= 45) {
                    sourceTile = tileMap.getCellAttribute(fromX >> 11, (fromY >> 11) + 1);
                }
                int toTile = tileMap.getCellAttribute((fromX + moveX) >> 11, (fromY + moveY) >> 11);
                if (toTile >= 38 && toTile <= 45) {
                    toTile = tileMap.getCellAttribute((fromX + moveX) >> 11, ((fromY + moveY) >> 11) + 1);
                }
                if (moveX != 0) {
                    if (moveX < 0 && lastDirX[car] > 0) {
                        if (toTile != 9 && toTile != 12) {
                            if (toTile == 11 || toTile == 10) {
                                rampLevel[car]--;
                                if (rampLevel[car] < 0) {
                                    rampLevel[car] = 0;
                                }
                            }
                        } else {
                            rampLevel[car]++;
                            if (rampLevel[car] > 2) {
                                rampLevel[car] = 2;
                            }
                        }
                    } else if (moveX > 0 && lastDirX[car] < 0) {
                        if (toTile != 9 && toTile != 12) {
                            if (toTile == 11 || toTile == 10) {
                                rampLevel[car]++;
                                if (rampLevel[car] > 2) {
                                    rampLevel[car] = 2;
                                }
                            }
                        } else {
                            rampLevel[car]--;
                            if (rampLevel[car] < 0) {
                                rampLevel[car] = 0;
                            }
                        }
                    }
                    lastDirX[car] = moveX;
                    if (moveX > 0) {
                        if (sourceTile != 9 && sourceTile != 11 && toTile != 9 && toTile != 11) {
                            if ((sourceTile == 10 || sourceTile == 12 || toTile == 10 || toTile == 12)
                                    && (fromX >> 11) != ((fromX + moveX) >> 11)) {
                                if (sourceTile == 12) {
                                    rampLevel[car]++;
                                    if (rampLevel[car] > 2) {
                                        rampLevel[car] = 2;
                                    }
                                    if (toTile != 12 && speed[car] > maxSpeed[car] >> 1) {
                                        jumpPower[car] = speed[car];
                                        airFrame[car] = nextRandom(2);
                                        spriteOverride = 34;
                                        if (!sprites[car].flippedX) {
                                            heading[car] = 256;
                                        } else {
                                            heading[car] = 768;
                                        }
                                    }
                                } else if (sourceTile == 10) {
                                    rampLevel[car]--;
                                    if (rampLevel[car] < 0) {
                                        rampLevel[car] = 0;
                                    }
                                }
                            }
                        } else if ((fromX >> 11) != ((fromX + moveX) >> 11)) {
                            if (sourceTile == 9) {
                                rampLevel[car]++;
                                if (rampLevel[car] > 2) {
                                    rampLevel[car] = 2;
                                }
                                if (toTile != 9 && speed[car] > maxSpeed[car] >> 1) {
                                    jumpPower[car] = speed[car];
                                    airFrame[car] = nextRandom(2);
                                    spriteOverride = 34;
                                    if (!sprites[car].flippedX) {
                                        heading[car] = 256;
                                    } else {
                                        heading[car] = 768;
                                    }
                                    if (car == playerIndex && speed[car] > maxSpeed[car] * 3 >> 2) {
                                        int message = 40 + nextRandom(5);
                                        if (message == messageId && ++message > 44) {
                                            message = 40;
                                        }
                                        messageId = message;
                                        messageTimer = 0;
                                    }
                                }
                            } else if (sourceTile == 11) {
                                rampLevel[car]--;
                                if (rampLevel[car] < 0) {
                                    rampLevel[car] = 0;
                                }
                            }
                        }
                        groundHeight[car] = (rampLevel[car] << 8) * 6;
                        if (toTile == 9) {
                            groundHeight[car] += ((fromX + moveX) & 0x700) * 6 >> 3;
                            if (rampLevel[car] == 0) {
                                spriteOverride = 34;
                            } else {
                                spriteOverride = 35;
                            }
                        } else if (toTile == 11) {
                            spriteOverride = 34;
                            groundHeight[car] -= ((fromX + moveX) & 0x700) * 6 >> 3;
                        } else if (toTile == 10) {
                            groundHeight[car] -= ((fromX + moveX) & 0x700) * 6 >> 3;
                            if (rampLevel[car] == 0) {
                                spriteOverride = 34;
                            } else {
                                spriteOverride = 35;
                            }
                        } else if (toTile == 12) {
                            spriteOverride = 34;
                            groundHeight[car] += ((fromX + moveX) & 0x700) * 6 >> 3;
                        }
                    } else {
                        if (sourceTile != 9 && sourceTile != 11 && toTile != 9 && toTile != 11) {
                            if ((sourceTile == 10 || sourceTile == 12 || toTile == 10 || toTile == 12)
                                    && (fromX >> 11) != ((fromX + moveX) >> 11)) {
                                if (sourceTile == 10) {
                                    rampLevel[car]++;
                                    if (rampLevel[car] > 2) {
                                        rampLevel[car] = 2;
                                    }
                                    if (toTile != 10 && speed[car] > maxSpeed[car] >> 1) {
                                        jumpPower[car] = speed[car];
                                        airFrame[car] = nextRandom(2);
                                        spriteOverride = 34;
                                        if (!sprites[car].flippedX) {
                                            heading[car] = 256;
                                        } else {
                                            heading[car] = 768;
                                        }
                                        if (car == playerIndex) {
                                            int message = 40 + nextRandom(5);
                                            if (message == messageId && ++message > 44) {
                                                message = 40;
                                            }
                                            messageId = message;
                                            messageTimer = 0;
                                        }
                                    }
                                } else if (sourceTile == 12) {
                                    rampLevel[car]--;
                                    if (rampLevel[car] < 0) {
                                        rampLevel[car] = 0;
                                    }
                                }
                            }
                        } else if ((fromX >> 11) != ((fromX + moveX) >> 11)) {
                            if (sourceTile == 11) {
                                rampLevel[car]++;
                                if (rampLevel[car] > 2) {
                                    rampLevel[car] = 2;
                                }
                                if (toTile != 11 && speed[car] > maxSpeed[car] >> 1) {
                                    jumpPower[car] = speed[car];
                                    airFrame[car] = nextRandom(2);
                                    spriteOverride = 34;
                                    if (!sprites[car].flippedX) {
                                        heading[car] = 256;
                                    } else {
                                        heading[car] = 768;
                                    }
                                }
                            } else if (sourceTile == 9) {
                                rampLevel[car]--;
                                if (rampLevel[car] < 0) {
                                    rampLevel[car] = 0;
                                }
                            }
                        }
                        groundHeight[car] = (rampLevel[car] << 8) * 6;
                        if (toTile == 11) {
                            groundHeight[car] += (1792 - ((fromX + moveX) & 0x700)) * 6 >> 3;
                            if (rampLevel[car] == 0) {
                                spriteOverride = 34;
                            } else {
                                spriteOverride = 35;
                            }
                        } else if (toTile == 9) {
                            spriteOverride = 34;
                            groundHeight[car] += (((fromX + moveX) & 0x700) - 1792) * 6 >> 3;
                        } else if (toTile == 12) {
                            groundHeight[car] += (((fromX + moveX) & 0x700) - 1792) * 6 >> 3;
                            if (rampLevel[car] == 0) {
                                spriteOverride = 34;
                            } else {
                                spriteOverride = 35;
                            }
                        } else if (toTile == 10) {
                            spriteOverride = 34;
                            groundHeight[car] += (1792 - ((fromX + moveX) & 0x700)) * 6 >> 3;
                        }
                    }
                }
                x = fromX + moveX;
                y = fromY + moveY;
                posX[car] = x;
                posY[car] = y;
            }
            altitude[car] -= 512;
            if (altitude[car] < groundHeight[car]) {
                altitude[car] = groundHeight[car];
            }
            if (altitude[car] > groundHeight[car]) {
                spriteOverride = 35;
            }
            int pixelX = x >> 8;
            int pixelY = y >> 8;
            int sector = sectorIndex[car];
            if (goingWrongWay) {
                sector--;
            }
            if (sector < 0) {
                sector = 0;
            }
            // find the track sector (a quadrilateral) that holds the car
            for (int checkedSectors = 0; checkedSectors < sectorCount; checkedSectors++) {
                int p1x;
                int p1y;
                int p2x;
                int p2y;
                if (!sectorFlipped[sector]) {
                    p1x = edgeX[sector + 1];
                    p1y = edgeY[sector + 1];
                    p2x = edgeX[sector];
                    p2y = edgeY[sector];
                } else {
                    p1x = edgeX[sector];
                    p1y = edgeY[sector];
                    p2x = edgeX[sector + 1];
                    p2y = edgeY[sector + 1];
                }
                int p3x = outerX[sector];
                int p3y = outerY[sector];
                int p4x = outerX[sector + 1];
                int p4y = outerY[sector + 1];
                int side1 = (p2x - p1x) * (pixelY - p1y) - (p2y - p1y) * (pixelX - p1x);
                int side2 = (p3x - p2x) * (pixelY - p2y) - (p3y - p2y) * (pixelX - p2x);
                if (side2 >= 0 && side1 > 0 || side2 < 0 && side1 < 0) {
                    int side3 = (p4x - p3x) * (pixelY - p3y) - (p4y - p3y) * (pixelX - p3x);
                    if (side3 >= 0 && side1 > 0 || side3 < 0 && side1 < 0) {
                        int side4 = (p1x - p4x) * (pixelY - p4y) - (p1y - p4y) * (pixelX - p4x);
                        if (side4 >= 0 && side1 > 0 || side4 < 0 && side1 < 0) {
                            int baseX = edgeX[sector + 1];
                            int baseY = edgeY[sector + 1];
                            int edgeEndX = edgeX[sector];
                            int edgeEndY = edgeY[sector];
                            int progress = 0;
                            for (int previous = 0; previous < sector; previous++) {
                                progress += sectorLength[previous];
                            }
                            int tileType = sectorTiles[sector];
                            if (tileType == 42 || tileType == 38) {
                                int ratio = (pixelY - baseY << 8) / (p4y - baseY);
                                int farX = baseX + ((p4x - baseX) * ratio >> 8);
                                int nearX = edgeEndX + ((p3x - edgeEndX) * ratio >> 8);
                                int across = farX - nearX;
                                if (across != 0) {
                                    across = (pixelX - nearX << 8) / across;
                                }
                                int pointX = midX[sector] + ((midX[sector + 1] - midX[sector]) * across >> 8);
                                trackX[car] = pointX;
                                trackY[car] = midY[sector];
                                int along = midX[sector] - pointX;
                                if (along > 0) {
                                    progress += along;
                                } else {
                                    progress -= along;
                                }
                            } else if (tileType == 44 || tileType == 40) {
                                int ratio = (pixelX - baseX << 8) / (p4x - baseX);
                                int farY = baseY + ((p4y - baseY) * ratio >> 8);
                                int nearY = edgeEndY + ((p3y - edgeEndY) * ratio >> 8);
                                int across = farY - nearY;
                                if (across != 0) {
                                    across = (pixelY - nearY << 8) / across;
                                }
                                int pointY = midY[sector] + ((midY[sector + 1] - midY[sector]) * across >> 8);
                                trackX[car] = midX[sector];
                                trackY[car] = pointY;
                                int along = pointY - midY[sector];
                                if (along > 0) {
                                    progress += along;
                                } else {
                                    progress -= along;
                                }
                            } else if (tileType == 41 || tileType == 45) {
                                // diagonal sector: rotate by 45 degrees (181 / 256 = cos 45)
                                int edgeDx = edgeEndX - baseX;
                                int edgeDy = edgeEndY - baseY;
                                int outerDx = p3x - baseX;
                                int outerDy = p3y - baseY;
                                int farDx = p4x - baseX;
                                int farDy = p4y - baseY;
                                int relX = pixelX - baseX;
                                int relY = pixelY - baseY;
                                int edgeRotX = 181 * edgeDx >> 8;
                                int edgeRotY = 181 * edgeDy >> 8;
                                int edgeU = edgeRotX - edgeRotY;
                                int edgeV = edgeRotX + edgeRotY;
                                int outerRotX = 181 * outerDx >> 8;
                                int outerRotY = 181 * outerDy >> 8;
                                int outerU = outerRotX - outerRotY;
                                int outerV = outerRotX + outerRotY;
                                int farU = (181 * farDx >> 8) - (181 * farDy >> 8);
                                int relRotX = 181 * relX >> 8;
                                int relRotY = 181 * relY >> 8;
                                int relU = relRotX - relRotY;
                                int depth = (relRotX + relRotY << 8) / outerV;
                                int farAtDepth = farU * depth >> 8;
                                int nearAtDepth = edgeU + ((outerU - edgeU) * depth >> 8);
                                int across = farAtDepth - nearAtDepth;
                                if (across != 0) {
                                    across = (relU - nearAtDepth << 8) / across;
                                }
                                int midDx = midX[sector] - baseX;
                                int midDy = midY[sector] - baseY;
                                int midRotX = 181 * midDx >> 8;
                                int midRotY = 181 * midDy >> 8;
                                int midU = midRotX - midRotY;
                                int midV = midRotX + midRotY;
                                int along = ((181 * (midX[sector + 1] - baseX) >> 8) - (181 * (midY[sector + 1] - baseY) >> 8)
                                        - midU) * across >> 8;
                                int pointU = along + midU;
                                int pointV = midV;
                                int pointRotU = 181 * pointU >> 8;
                                int pointRotV = 181 * pointV >> 8;
                                int rotatedX = pointRotU + pointRotV;
                                int rotatedY = -pointRotU + pointRotV;
                                int pointX = rotatedX + baseX;
                                int pointY = rotatedY + baseY;
                                trackX[car] = pointX;
                                trackY[car] = pointY;
                                if (along > 0) {
                                    progress += along;
                                } else {
                                    progress -= along;
                                }
                            } else if (tileType == 43 || tileType == 39) {
                                // diagonal sector: rotate by 45 degrees (181 / 256 = cos 45)
                                int edgeDx = edgeEndX - baseX;
                                int edgeDy = edgeEndY - baseY;
                                int outerDx = p3x - baseX;
                                int outerDy = p3y - baseY;
                                int farDx = p4x - baseX;
                                int farDy = p4y - baseY;
                                int relX = pixelX - baseX;
                                int relY = pixelY - baseY;
                                int edgeRotX = 181 * edgeDx >> 8;
                                int edgeRotY = 181 * edgeDy >> 8;
                                int edgeU = edgeRotX + edgeRotY;
                                int edgeV = -edgeRotX + edgeRotY;
                                int outerRotX = 181 * outerDx >> 8;
                                int outerRotY = 181 * outerDy >> 8;
                                int outerU = outerRotX + outerRotY;
                                int outerV = -outerRotX + outerRotY;
                                int farU = (181 * farDx >> 8) + (181 * farDy >> 8);
                                int relRotX = 181 * relX >> 8;
                                int relRotY = 181 * relY >> 8;
                                int relU = relRotX + relRotY;
                                int depth = (-relRotX + relRotY << 8) / outerV;
                                int farAtDepth = farU * depth >> 8;
                                int nearAtDepth = edgeU + ((outerU - edgeU) * depth >> 8);
                                int across = farAtDepth - nearAtDepth;
                                if (across != 0) {
                                    across = (relU - nearAtDepth << 8) / across;
                                }
                                int midDx = midX[sector] - baseX;
                                int midDy = midY[sector] - baseY;
                                int midRotX = 181 * midDx >> 8;
                                int midRotY = 181 * midDy >> 8;
                                int midU = midRotX + midRotY;
                                int midV = -midRotX + midRotY;
                                int along = ((181 * (midX[sector + 1] - baseX) >> 8)
                                        + (181 * (midY[sector + 1] - baseY) >> 8) - midU) * across >> 8;
                                int pointU = along + midU;
                                int pointV = midV;
                                int pointRotU = 181 * pointU >> 8;
                                int pointRotV = 181 * pointV >> 8;
                                int rotatedX = pointRotU - pointRotV;
                                int rotatedY = pointRotU + pointRotV;
                                int pointX = rotatedX + baseX;
                                int pointY = rotatedY + baseY;
                                trackX[car] = pointX;
                                trackY[car] = pointY;
                                if (along > 0) {
                                    progress += along;
                                } else {
                                    progress -= along;
                                }
                            }
                            sectorProgress[car] = progress;
                            if (sectorIndex[car] != sector) {
                                sectorsVisited[car][sector] = true;
                                sectorsVisited[car][sectorIndex[car]] = true;
                                if (sector == 0 && sectorIndex[car] == sectorCount - 1) {
                                    // crossed the finish line: the lap counts only if every sector was visited
                                    boolean allVisited = true;
                                    for (int visited = 0; visited < sectorCount; visited++) {
                                        if (!sectorsVisited[car][visited]) {
                                            allVisited = false;
                                        }
                                        sectorsVisited[car][visited] = false;
                                    }
                                    if (allVisited) {
                                        lapsDone[car]++;
                                        if (car == playerIndex) {
                                            if (mode == 2 && active && screenState == 13) {
                                                lapEffect.setup();
                                            }
                                            if (raceMode != 0) {
                                                finishTimer = 12;
                                            }
                                            boolean recordBeaten = false;
                                            int recordSlot = (cupIndex - 1) * 4;
                                            int savedMinutes = getValue(15 + recordSlot);
                                            if (savedMinutes != -1) {
                                                if (savedMinutes >= lapMinutes) {
                                                    if (savedMinutes == lapMinutes) {
                                                        int savedSeconds = getValue(14 + recordSlot);
                                                        if (savedSeconds >= lapSeconds) {
                                                            if (savedSeconds == lapSeconds) {
                                                                if (getValue(13 + recordSlot) > lapTicks) {
                                                                    recordBeaten = true;
                                                                }
                                                            } else {
                                                                recordBeaten = true;
                                                            }
                                                        }
                                                    } else {
                                                        recordBeaten = true;
                                                    }
                                                }
                                            } else {
                                                recordBeaten = true;
                                            }
                                            if (raceMode == 3) {
                                                recordBeaten = false;
                                            }
                                            if (raceMode == 5 && getValue(6) == 3 && racePosition <= 1) {
                                                lapsLed++;
                                            }
                                            if (recordBeaten) {
                                                recordFlashTimer = 32;
                                                recordMinutes = lapMinutes;
                                                recordSeconds = lapSeconds;
                                                recordTicks = lapTicks;
                                                setValue(15 + recordSlot, lapMinutes);
                                                setValue(14 + recordSlot, lapSeconds);
                                                setValue(13 + recordSlot, lapTicks);
                                                newRecord = true;
                                            }
                                            boolean bestLapBeaten = false;
                                            if (bestLapTicks != -1) {
                                                if (bestLapMinutes >= lapMinutes) {
                                                    if (bestLapMinutes == lapMinutes) {
                                                        if (bestLapSeconds >= lapSeconds) {
                                                            if (bestLapSeconds == lapSeconds) {
                                                                if (bestLapTicks > lapTicks) {
                                                                    bestLapBeaten = true;
                                                                }
                                                            } else {
                                                                bestLapBeaten = true;
                                                            }
                                                        }
                                                    } else {
                                                        bestLapBeaten = true;
                                                    }
                                                }
                                            } else {
                                                bestLapBeaten = true;
                                            }
                                            if (bestLapBeaten) {
                                                bestLapTicks = lapTicks;
                                                bestLapSeconds = lapSeconds;
                                                bestLapMinutes = lapMinutes;
                                            }
                                            lapTicks = 0;
                                            lapSeconds = 0;
                                            lapMinutes = 0;
                                            if (lapsDone[car] > lapTotal) {
                                                lapsDone[car] = lapTotal;
                                                if (raceMode != 0) {
                                                    raceFinished = true;
                                                    if (raceMode == 4) {
                                                        int requiredPosition = 1;
                                                        if (cupIndex >= 1 && cupIndex < firstTierEnd) {
                                                            requiredPosition = 3;
                                                        } else if (cupIndex >= firstTierEnd && cupIndex < secondTierEnd) {
                                                            requiredPosition = 2;
                                                        }
                                                        if (racePosition <= requiredPosition) {
                                                            endRace(2);
                                                        } else {
                                                            endRace(1);
                                                        }
                                                    } else if (raceMode == 5) {
                                                        boolean challengeMet = false;
                                                        if (getValue(6) == 1) {
                                                            if (racePosition <= 2) {
                                                                challengeMet = true;
                                                            }
                                                        } else if (getValue(6) == 2) {
                                                            if (newRecord) {
                                                                challengeMet = true;
                                                            }
                                                        } else if (getValue(6) == 3) {
                                                            if (lapsLed == lapTotal) {
                                                                challengeMet = true;
                                                            }
                                                        } else if (getValue(6) == 4 && newRecord && racePosition == 1) {
                                                            challengeMet = true;
                                                        }
                                                        if (challengeMet) {
                                                            endRace(2);
                                                        } else {
                                                            endRace(1);
                                                        }
                                                    } else if (racePosition == 1) {
                                                        endRace(2);
                                                    } else {
                                                        endRace(1);
                                                    }
                                                    if (raceMode == 3) {
                                                        score += 100 * (carCount - racePosition);
                                                        if (getValue(16 + recordSlot) < score) {
                                                            setValue(16 + recordSlot, score);
                                                        }
                                                    }
                                                }
                                            }
                                            // time gap between the player and the other cars at the line
                                            if (gapState == 0) {
                                                gapState = 1;
                                                gapLap = lapsDone[car];
                                                markMinutes = clockMinutes;
                                                markSeconds = clockSeconds;
                                                markTicks = clockTicks;
                                                gapPlayerFirst = true;
                                            }
                                            if (gapState == 2) {
                                                gapState = 0;
                                                for (int other = 0; other < carCount; other++) {
                                                    if (lapsDone[other] < gapLap) {
                                                        gapState = 3;
                                                        break;
                                                    }
                                                }
                                                gapDisplayTimer = 32;
                                                int currentTime = clockMinutes * 60 * 20 + clockSeconds * 20 + clockTicks;
                                                int markedTime = markMinutes * 60 * 20 + markSeconds * 20 + markTicks;
                                                int gap;
                                                if (raceMode == 2) {
                                                    gap = markedTime - currentTime;
                                                } else {
                                                    gap = currentTime - markedTime;
                                                }
                                                gapMinutes = gap / 1200;
                                                gapSeconds = gap / 20 % 60;
                                                gapTicks = gap % 20;
                                                if (gapMinutes > 9) {
                                                    gapDisplayTimer = 0;
                                                }
                                            }
                                            if (gapState == 3) {
                                                gapState = 0;
                                                for (int other = 0; other < carCount; other++) {
                                                    if (lapsDone[other] < gapLap) {
                                                        gapState = 3;
                                                        break;
                                                    }
                                                }
                                            }
                                        } else {
                                            if (gapState == 1) {
                                                gapState = 0;
                                                for (int other = 0; other < carCount; other++) {
                                                    if (lapsDone[other] < gapLap) {
                                                        gapState = 3;
                                                        break;
                                                    }
                                                }
                                                gapDisplayTimer = 32;
                                                int currentTime = clockMinutes * 60 * 20 + clockSeconds * 20 + clockTicks;
                                                int markedTime = markMinutes * 60 * 20 + markSeconds * 20 + markTicks;
                                                int gap;
                                                if (raceMode == 2) {
                                                    gap = markedTime - currentTime;
                                                } else {
                                                    gap = currentTime - markedTime;
                                                }
                                                gapMinutes = gap / 1200;
                                                gapSeconds = gap / 20 % 60;
                                                gapTicks = gap % 20;
                                                if (gapMinutes > 9) {
                                                    gapDisplayTimer = 0;
                                                }
                                            }
                                            if (gapState == 0) {
                                                gapState = 2;
                                                gapLap = lapsDone[car];
                                                markMinutes = clockMinutes;
                                                markSeconds = clockSeconds;
                                                markTicks = clockTicks;
                                                gapPlayerFirst = false;
                                            }
                                            if (gapState == 3) {
                                                gapState = 0;
                                                for (int other = 0; other < carCount; other++) {
                                                    if (lapsDone[other] < gapLap) {
                                                        gapState = 3;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            sectorIndex[car] = sector;
                            break;
                        }
                    }
                }
                sector++;
                if (sector >= sectorCount) {
                    sector = 0;
                }
            }
        }
        wrongWay[car] = goingWrongWay;
        int jumpThreshold = 3328;
        int minJumpSpeed = 1024;
        if (altitude[car] > jumpThreshold && speed[car] > 1024) {
            sprites[car].ticksLeft = 2;
            if (altitude[car] > jumpThreshold + 512) {
                if (playerIndex == car && raceMode == 3) {
                    score += 5;
                }
                sprites[car].frameIndex = 37 + airFrame[car];
            } else {
                sprites[car].frameIndex = 36 + airFrame[car];
            }
            sprites[car].advance();
        } else {
            int spriteHeading = heading[car];
            spriteHeading += 32;
            int direction = spriteHeading >> 6;
            if (direction < 0) {
                direction = 0;
            }
            if (direction > 15) {
                direction = 15;
            }
            sprites[car].ticksLeft = 2;
            if (direction < 9) {
                if (direction == 4 && spriteOverride != -1) {
                    direction = spriteOverride;
                } else {
                    if (turnLeft) {
                        direction += 18;
                    }
                    if (turnRight) {
                        direction += 9;
                    }
                }
                if (direction < 0) {
                    direction = 0;
                }
                sprites[car].frameIndex = direction;
                sprites[car].flippedX = false;
                sprites[car].advance();
            } else {
                int frame;
                if (direction == 12 && spriteOverride != -1) {
                    frame = spriteOverride;
                } else {
                    frame = 16 - direction;
                    if (turnLeft) {
                        frame += 9;
                    }
                    if (turnRight) {
                        frame += 18;
                    }
                }
                if (frame < 0) {
                    frame = 0;
                }
                sprites[car].frameIndex = frame;
                sprites[car].flippedX = true;
                sprites[car].advance();
            }
        }
        return true;
    }
}
