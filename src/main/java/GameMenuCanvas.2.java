import javax.microedition.lcdui.Image;

public class GameMenuCanvas extends GameCanvas {
    private int AXIS_VALUE1;
    private SoundEffect firstSound;
    private SoundEffect secondSound;
    private int deferredState;
    private boolean deferredStatePending;
    private short[] shortTable;
    private int[] intTable;
    private Image logoImage;
    private Image BACK_PICT;
    private Image starImage;
    private Image flagImage;
    private int gameMode;
    private int menuSelection;
    private int scrollOffset;
    private int scrollTimer;
    private boolean loadingScreen;
    private StringBuffer lname;
    public int score;
    private int savedMenuSelection;
    private boolean selectionRestored;
    private String[] lines;
    private TileMap itilemap2;
    private int trackNumber;
    private int lapCount;
    private int opponentCount;
    private int racerCount;
    private int motorWidth;
    private int motorHeight;
    private int playerIndex;
    private int[] racerCheckpoint;
    private int playerPlace;
    private int raceTick;
    private int[] racerX;
    private int[] racerY;
    private int[] racerVelocityX;
    private int[] racerVelocityY;
    private int[] racerSpeed;
    private int[] racerDriftX;
    private int[] racerDriftY;
    private int[] racerTurn;
    private int[] racerTilt;
    private int[] racerBoost;
    private int[] racerTargetSegment;
    private int[] racerSegment;
    private int[] racerTimer;
    private int[] racerLapTime;
    private int[] racerCrashTimer;
    private int[] racerMaxSpeed;
    private int[] racerGrip;
    private int[] racerAngle;
    private int[] racerAcceleration;
    private int[] racerReaction;
    private boolean[] racerFinished;
    private Sprite[] racerSprites;
    private int[] racerJump;
    private int[] racerLap;
    private boolean[][] passedSegments;
    private boolean raceFinished;
    private int finishCounter;
    private int startDirection;
    private Sprite bikeSprite;
    private SpriteSheet bikeSheet;
    private int bikeSpriteWidth;
    private int bikeSpriteHeight;
    private SpriteSheet motorSheet;
    private SpriteSheet shadowSheet;
    private boolean recolorEnabled;
    private Image iconsImage;
    private Image panelImage;
    private Image panel2Image;
    private Image smallFontImage;
    private int smallFontHeight;
    private Image bigFontImage;
    private int bigFontHeight;
    private Image screenImage1;
    private Image screenImage2;
    private Image screenImage3;
    private Image screenImage4;
    private Image gaugeImage;
    private boolean bonusActive;
    private int bonusIndex;
    private int bonusSpotCount;
    private int bonusTimer;
    private int[] bonusSpotX;
    private int[] bonusSpotY;
    private int timeLimitMinutes;
    private int timeLimitSeconds;
    private int timeLimitHundredths;
    private int raceMinutes;
    private int raceSeconds;
    private int raceHundredths;
    private int lapMinutes;
    private int lapSeconds;
    private int lapHundredths;
    private int resultMinutes;
    private int resultSeconds;
    private int resultHundredths;
    private int waypointCount;
    private int[] waypointTile;
    private int[] waypointX;
    private int[] waypointY;
    private int[] segmentLength;
    private boolean[] segmentOpen;
    private int[] edgeLeftX;
    private int[] edgeLeftY;
    private int[] edgeRightX;
    private int[] edgeRightY;
    private int dustIndex;
    private int dustCount;
    private int[] dustY;
    private int[] dustX;
    private int[] dustSize;
    private int hudTimer;
    private int hudMessage;
    private int hudBlink;
    private int selectedBike;
    private int engineLevel;
    private int handlingLevel;
    private int suspensionLevel;
    private int bikeCursor;
    private int unlockedBikes;
    private int upgradeCursor;
    private int upgradeSlots;
    private int menuSlide;
    private boolean raceStarted;
    private int controlsPage;
    private boolean controlsShown;
    private boolean canContinue;
    private String firstPlaceName;
    private String secondPlaceName;
    private String thirdPlaceName;
    private String fourthPlaceName;
    private boolean raceWon;
    private boolean raceLost;
    private boolean bikeUpgraded;
    private int penaltyTimer;
    private int comboTimer;
    private int nitroCount;
    private boolean nitroActive;
    private int skidTimer;
    private int crashCount;
    private int overtakeCount;
    private int pointsBonus;
    private int jumpTimer;
    private int lastCheckpoint;
    private int trackCount;
    private int firstCupEnd;
    private int secondCupEnd;
    private int thirdCupEnd;

    public void enterState(int state) {
      running = false;
      frameCounter = state;

      // release the resources of the previous screen
      screenImage1 = null;
      screenImage2 = null;
      screenImage3 = null;
      screenImage4 = null;
      BACK_PICT = null;
      starImage = null;
      flagImage = null;
      motorSheet = null;
      bikeSheet = null;
      iconsImage = null;
      panelImage = null;
      panel2Image = null;
      smallFontImage = null;
      bigFontImage = null;

      if (bikeSprite != null) {
        bikeSprite.atlas = null;
      }
      bikeSprite = null;
      gaugeImage = null;
      passedSegments = null;
      bonusSpotX = null;
      bonusSpotY = null;

      for (int i = 0; i < racerCount; i++) {
        if (racerSprites[i] != null) {
          racerSprites[i] = null;
        }
      }

      itilemap2 = null;

      clearKeys();

      Runtime runtime = Runtime.getRuntime();
      runtime.gc();
      try {
        Thread.sleep(100L);
      } catch (InterruptedException e) {}
      runtime.gc();

      loadingScreen = true;
      scrollOffset = 0;
      scrollTimer = 0;
      menuSelection = 0;

      // show state 7 first and remember the requested one
      if (deferredStatePending) {
        deferredStatePending = false;
        deferredState = state;
        frameCounter = 7;
        setSoftKeys(-1, -1, 11);
        running = true;
        return;
      }

      removeAllObjectsFromSceen();
      if (frameCounter == 1) {
        loadingScreen = false;
        logoImage = loadImage("L1");
      } else if (frameCounter == 6) {
        if (getValue(3) == 0) {
          AXIS_VALUE1 = 1;
          setValue(3, AXIS_VALUE1);
        } else {
          AXIS_VALUE1 = getValue(3);
        }
        lines = wrapText(0, width - 40, 16);
        loadingScreen = false;
      } else if (frameCounter == 5) {
        BACK_PICT = loadImage("LG");
        loadingScreen = false;
        setPhase(0);
      } else if (frameCounter == 8) {
        BACK_PICT = loadImage("BACK1");
        starImage = loadImage("B_STAR");
        loadingScreen = false;
        setPhase(0);
      } else if (frameCounter == 17) {
        BACK_PICT = loadImage("BACK1");
        flagImage = loadImage("B_FLAG");

        firstPlaceName = "";
        secondPlaceName = "";
        thirdPlaceName = "";
        fourthPlaceName = "";

        if (playerPlace == 1) {
          firstPlaceName = lname.toString();
        } else if (playerPlace == 2) {
          secondPlaceName = lname.toString();
        } else if (playerPlace == 3) {
          thirdPlaceName = lname.toString();
        } else {
          fourthPlaceName = lname.toString();
        }

        // pick three different opponent names (texts stored at values 9..11)
        int hui1 = 9 + nextRandom(3);
        int hui2 = 9 + nextRandom(3);
        if (hui1 == hui2) {
          hui2++;
          if (hui2 > 11) {
            hui2 = 9;
          }
        }

        int hui3 = 9;
        if (hui3 == hui1) {
          hui3++;
        }
        if (hui3 > 11) {
          hui3 = 9;
        }
        if (hui3 == hui2) {
          hui3++;
        }
        if (hui3 > 11) {
          hui3 = 9;
        }
        if (hui3 == hui1) {
          hui3++;
        }
        if (hui3 > 11) {
          hui3 = 9;
        }
        if (hui3 == hui2) {
          hui3++;
        }
        if (hui3 > 11) {
          hui3 = 9;
        }

        if (firstPlaceName == "") {
          firstPlaceName = getText(getValue(hui1));
          hui1 = hui2;
          hui2 = hui3;
        }
        if (secondPlaceName == "") {
          secondPlaceName = getText(getValue(hui1));
          hui1 = hui2;
          hui2 = hui3;
        }
        if (thirdPlaceName == "") {
          thirdPlaceName = getText(getValue(hui1));
          hui1 = hui2;
        }
        if (fourthPlaceName == "") {
          fourthPlaceName = getText(getValue(hui1));
        }

        if (canContinue) {
          setSoftKeys(4, 96, -1);
        } else {
          setSoftKeys(97, 96, -1);
        }
      } else if (frameCounter == 26) {
        BACK_PICT = loadImage("BACK1");
        flagImage = loadImage("B_FLAG");

        String s9 = getText(170);

        int n = 174;
        if (playerPlace == 3) {
          n = 173;
        }
        if (playerPlace == 2) {
          n = 172;
        }
        if (playerPlace == 1) {
          n = 171;
        }

        s9 = s9 + " " + getText(n) + "\\N\\N";
        s9 = s9 + getText(67) + "\\N";
        s9 = s9 + resultMinutes + ":";
        if (resultSeconds < 10) {
          s9 = s9 + "0";
        }
        s9 = s9 + resultSeconds + ":";
        if (resultHundredths < 10) {
          s9 = s9 + "0";
        }
        lines = wrapString(s9 + resultHundredths, width - 10, 0, 0, 0);

        setSoftKeys(-1, 96, -1);
      } else if (frameCounter == 25) {
        BACK_PICT = loadImage("BACK1");
        flagImage = loadImage("B_FLAG");

        if (raceWon) {
          bikeUpgraded = false;
          if (getValue(6) <= 4) {
            lines = wrapText(186, width - 10, 0);
          } else {
            lines = wrapText(184, width - 10, 0);
            if (getValue(12) == 4) {
              setValue(12, 5);
              SaveRec();
              bikeUpgraded = true;
            }
          }
          setSoftKeys(4, 96, -1);
        } else {
          lines = wrapText(185, width - 10, 0);
          setSoftKeys(97, 96, -1);
        }
      } else if (frameCounter == 16) {
        BACK_PICT = loadImage("BACK1");
        flagImage = loadImage("B_FLAG");
        if (trackNumber == firstCupEnd) {
          screenImage1 = loadRecoloredImage("CUP0", "CUP3");
        } else if (trackNumber == secondCupEnd) {
          screenImage1 = loadRecoloredImage("CUP0", "CUP2");
        } else if (trackNumber == thirdCupEnd) {
          screenImage1 = loadRecoloredImage("CUP0", "CUP1");
        } else {
          screenImage1 = loadImage("CUP0");
        }

        lines = wrapText(183, width - 10, 0);
        setSoftKeys(4, 96, -1);
      } else if (frameCounter == 15) {
        BACK_PICT = loadImage("BACK1");
        screenImage1 = loadImage("TRACKS");
        screenImage2 = loadImage("LOCK");
        screenImage3 = null;

        trackNumber = 1;
        lapCount = 4;
        opponentCount = 3;
        if (gameMode == 2) {
          lapCount = 4;
        } else if (gameMode == 4) {
          trackNumber = getValue(5);
          if (trackNumber < firstCupEnd) {
            screenImage3 = loadRecoloredImage("CUP0", "CUP3");
          } else if (trackNumber < secondCupEnd) {
            screenImage3 = loadRecoloredImage("CUP0", "CUP2");
          } else if (trackNumber < thirdCupEnd) {
            screenImage3 = loadRecoloredImage("CUP0", "CUP1");
          } else {
            screenImage3 = loadImage("CUP0");
          }
          lapCount = 4;
        }

        if (gameMode == 5) {
          int level = getValue(12);
          if (level == 0) {
            trackNumber = 1 + nextRandom(firstCupEnd - 1);
          } else if (level == 1) {
            trackNumber = 1 + nextRandom(secondCupEnd - 1);
          } else if (level == 2) {
            trackNumber = 1 + nextRandom(thirdCupEnd - 1);
          } else {
            trackNumber = 1 + nextRandom(trackCount);
          }

          if (getValue(7) != -1) {
            trackNumber = getValue(7);
          }

          if (getValue(6) == 1) {
            lapCount = 3;
            opponentCount = 3;
          } else if (getValue(6) == 2) {
            lapCount = 1;
            opponentCount = 0;
          } else if (getValue(6) == 3) {
            lapCount = 3;
            opponentCount = 3;
          } else if (getValue(6) == 4) {
            lapCount = 3;
            opponentCount = 3;
          }
        }

        setValue(7, trackNumber);
        SaveRec();
        setSoftKeys(4, 6, -1);
      } else if (frameCounter == 14) {
        int level = getValue(12);
        int unlocked;
        if (level == 0) {
          unlocked = 1;
        } else if (level == 1) {
          unlocked = 1;
        } else if (level == 2) {
          unlocked = 2;
        } else if (level == 3) {
          unlocked = 3;
        } else if (level == 4) {
          unlocked = 4;
        } else {
          unlocked = 5;
        }

        selectedBike = 0;
        bikeCursor = 1;
        unlockedBikes = unlocked - 1;
        upgradeCursor = 2;
        upgradeSlots = 4;
        engineLevel = 0;
        handlingLevel = 0;
        suspensionLevel = 0;
        menuSlide = -8;

        BACK_PICT = loadImage("BACK1");
        screenImage1 = loadImage("B_ENGINE");
        screenImage2 = loadImage("B_BAR");
        screenImage3 = loadImage("B_SUSPENSION");
        screenImage4 = loadImage("LOCK");

        bikeSprite = createSprite("BIKE", 0, 0, bikeSpriteWidth, bikeSpriteHeight, 1);
        bikeSprite.setDirection(true);
        bikeSprite.renderer = shadowSheet;

        if (!recolorEnabled) {
          bikeSheet = loadSheet("BIKE1");
        } else {
          bikeSheet = loadRecoloredSheet("BIKE1", "BIKE" + (selectedBike + 1));
        }
        bikeSprite.atlas = bikeSheet;

        if (gameMode == 1 || gameMode == 2 || gameMode == 3) {
          setSoftKeys(4, 6, -1);
        }
      } else if (frameCounter == 12) {
        BACK_PICT = loadImage("BACK1");
        setSoftKeys(4, 6, -1);
      } else if (frameCounter == 10) {
        BACK_PICT = loadImage("BACK1");
        if (savedMenuSelection != -1) {
          menuSelection = savedMenuSelection;
          selectionRestored = true;
        } else {
          selectionRestored = false;
        }
        setSoftKeys(-1, 96, -1);
      } else if (frameCounter == 19) {
        BACK_PICT = loadImage("BACK1");
        setSoftKeys(4, 6, -1);
        controlsShown = true;
        controlsPage = 0;
      } else if (frameCounter == 18) {
        BACK_PICT = loadImage("BACK1");
        setSoftKeys(-1, 6, -1);
        lines = wrapText(150, width - 10, 16);
      } else if (frameCounter == 23) {
        BACK_PICT = loadImage("BACK1");
        setSoftKeys(4, 6, -1);

        String s9 = getText(190 + getValue(6) - 1);

        if (getValue(6) == 2 || getValue(6) == 4) {
          s9 = s9 + "\\N\\N" + getText(66) + "\\N";

          // best time of the track: three values per track, stored after value 12
          int l1 = (trackNumber - 1) * 4;

          int h = getValue(15 + l1);
          if (h < 10) {
            s9 = s9 + "0" + h + ":";
          } else {
            s9 = s9 + "" + h + ":";
          }

          int m = getValue(14 + l1);
          if (m < 10) {
            s9 = s9 + "0" + m + ":";
          } else {
            s9 = s9 + "" + m + ":";
          }

          int s = getValue(13 + l1);
          if (s < 10) {
            s9 = s9 + "0" + s;
          } else {
            s9 = s9 + "" + s;
          }
        }

        lines = wrapString(s9, width - 10, 16, 0, 0);
      } else if (frameCounter == 24) {
        BACK_PICT = loadImage("BACK1");
        setSoftKeys(-1, 96, -1);
        lines = wrapText(194, width - 10, 16);
      } else if (frameCounter == 20) {
        BACK_PICT = loadImage("BACK1");
        setSoftKeys(4, 6, -1);
        lines = wrapText(154, width - 10, 16);
      } else if (frameCounter == 11) {
        BACK_PICT = loadImage("BACK1");
        setSoftKeys(4, 6, -1);
      } else if (frameCounter == 9) {
        BACK_PICT = loadImage("BACK1");
        setSoftKeys(-1, 96, -1);
      } else if (frameCounter == 13) { // race screen
        resetRaceState();
        raceWon = false;
        raceLost = false;
        penaltyTimer = 0;

        BACK_PICT = loadImage("TILES");
        itilemap2 = new TileMap(this, "L" + trackNumber, width, height, BACK_PICT);

        loadingScreen = false;
        score = 0;
        comboTimer = 0;
        nitroActive = false;
        nitroCount = 0;
        skidTimer = 0;
        crashCount = 0;
        overtakeCount = 0;
        pointsBonus = 0;
        jumpTimer = 0;
        lastCheckpoint = 0;
        scrollOffset = -37;

        setSoftKeys(1, 2, -1);

        if (!recolorEnabled) {
          motorSheet = loadSheet("MOTOR1");
        } else {
          motorSheet = loadRecoloredSheet("MOTOR1", "MOTOR" + (selectedBike + 1));
        }

        if (gameMode == 3) {
          gaugeImage = loadImage("B_POINTS");
        } else {
          gaugeImage = loadImage("B_SPEED");
        }

        iconsImage = loadImage("I_ICONS");
        panelImage = loadImage("I_PANEL");
        panel2Image = loadImage("I_PANEL2");
        smallFontImage = loadImage("FIS");
        bigFontImage = loadImage("FIB");
        bigFontHeight = bigFontImage.getHeight() / 6;
        smallFontHeight = smallFontImage.getHeight() / 14;
        screenImage1 = loadImage("GO");
        screenImage2 = loadImage("I_FLAG");

        ResourceReader reader = openResource("L" + trackNumber + "C");
        short startX = reader.readShort();
        short startY = reader.readShort();
        startDirection = reader.readByte();
        int racerSpacing = reader.readByte();
        bonusSpotCount = reader.readByte();

        if (bonusSpotCount == 0) {
          bonusActive = false;
          bonusTimer = 0;
        } else {
          bonusSpotX = new int[bonusSpotCount];
          bonusSpotY = new int[bonusSpotCount];
          bonusActive = true;
          for (int i = 0; i < bonusSpotCount; i++) {
            bonusSpotX[i] = reader.readShort();
            bonusSpotY[i] = reader.readShort();
          }
          if (bonusSpotCount > 1) {
            bonusIndex = nextRandom(bonusSpotCount);
          } else {
            bonusIndex = 0;
          }
          bonusTimer = 300 + nextRandom(150);
        }

        // road tile that replaces the start tile (13), by start direction
        int startTile = 0;
        if (startDirection == 0) {
          startTile = 42;
        }
        if (startDirection == 1) {
          startTile = 38;
        }
        if (startDirection == 2) {
          startTile = 44;
        }
        if (startDirection == 3) {
          startTile = 40;
        }

        // follow the road from the start cell and record a waypoint at every change of tile
        waypointCount = 0;
        int levx = startX >> 3;
        int levy = startY >> 3;
        int dextra = levx;
        int dexty = levy;
        waypointX[waypointCount] = (levx << 3) + 4;
        waypointY[waypointCount] = (levy << 3) + 4;

        for (int brt = 0; brt < 4096; brt++) {
          int topLeft = itilemap2.getInitData(dextra - 1, dexty - 1);
          int left = itilemap2.getInitData(dextra - 1, dexty);
          int bottomLeft = itilemap2.getInitData(dextra - 1, dexty + 1);
          int top = itilemap2.getInitData(dextra, dexty - 1);
          int center = itilemap2.getInitData(dextra, dexty);
          int bottom = itilemap2.getInitData(dextra, dexty + 1);
          int topRight = itilemap2.getInitData(dextra + 1, dexty - 1);
          int right = itilemap2.getInitData(dextra + 1, dexty);
          int bottomRight = itilemap2.getInitData(dextra + 1, dexty + 1);

          if (center == 13) {
            center = startTile;
          }

          int ucnt = dextra;
          int ucnt2 = dexty;

          if (brt > 2) {
            if (left == 13) {
              left = startTile;
            }
            if (top == 13) {
              top = startTile;
            }
            if (bottom == 13) {
              bottom = startTile;
            }
            if (right == 13) {
              right = startTile;
            }
          }

          if (right >= 38 && center != 41 && center != 42 && center != 43) {
            dextra++;
          } else if (bottomRight >= 38 && center != 42 && center != 43 && center != 44) {
            dextra++;
            dexty++;
          } else if (bottom >= 38 && center != 43 && center != 44 && center != 45) {
            dexty++;
          } else if (bottomLeft >= 38 && center != 44 && center != 45 && center != 38) {
            dextra--;
            dexty++;
          } else if (left >= 38 && center != 45 && center != 38 && center != 39) {
            dextra--;
          } else if (topLeft >= 38 && center != 38 && center != 39 && center != 40) {
            dextra--;
            dexty--;
          } else if (top >= 38 && center != 41 && center != 40 && center != 39) {
            dexty--;
          } else if (topRight >= 38 && center != 42 && center != 41 && center != 40) {
            dextra++;
            dexty--;
          }

          int kk0 = itilemap2.getInitData(dextra, dexty);
          if (kk0 != center) {
            waypointTile[waypointCount] = center;
            waypointCount++;
            if (kk0 != 38 && kk0 != 42 && kk0 != 44 && kk0 != 40) {
              waypointX[waypointCount] = (ucnt << 3) + 4;
              waypointY[waypointCount] = (ucnt2 << 3) + 4;
            } else {
              waypointX[waypointCount] = (dextra << 3) + 4;
              waypointY[waypointCount] = (dexty << 3) + 4;
            }
          }

          if (dextra == levx && dexty == levy) {
            waypointX[waypointCount] = waypointX[0];
            waypointY[waypointCount] = waypointY[0];
            break;
          }
        }

        // half width of the road on this track
        int Kp = 80;
        if (trackNumber == 1) {
          Kp = 60;
        }
        if (trackNumber == 2) {
          Kp = 80;
        }
        if (trackNumber == 3) {
          Kp = 60;
        }
        if (trackNumber == 4) {
          Kp = 55;
        }
        if (trackNumber == 5) {
          Kp = 50;
        }
        if (trackNumber == 6) {
          Kp = 60;
        }
        if (trackNumber == 7) {
          Kp = 50;
        }
        if (trackNumber == 8) {
          Kp = 60;
        }

        // diagonal component: Kp / sqrt(2)
        int Kp2 = Kp * 181 / 256;

        for (int boty = 0; boty <= waypointCount; boty++) {
          int px = 0;
          int py = 0;

          if (boty != 0) {
            switch (waypointTile[boty - 1]) {
              case 38:
                py = -Kp;
                break;
              case 39:
                px = Kp2;
                py = -Kp2;
                break;
              case 40:
                px = Kp;
                break;
              case 41:
                px = Kp2;
                py = Kp2;
                break;
              case 42:
                py = Kp;
                break;
              case 43:
                px = -Kp2;
                py = Kp2;
                break;
              case 44:
                px = -Kp;
                break;
              case 45:
                px = -Kp2;
                py = -Kp2;
                break;
              default:
                break;
            }
          }

          if (boty != waypointCount) {
            int kvx = waypointX[boty + 1] - waypointX[boty];
            int kvy = waypointY[boty + 1] - waypointY[boty];
            int distance = kvx * kvx + kvy * kvy;
            if (distance != 0) {
              distance = isqrt(distance);
            }
            segmentLength[boty] = distance;

            switch (waypointTile[boty]) {
              case 38:
                py += -Kp;
                break;
              case 39:
                px += Kp2;
                py += -Kp2;
                break;
              case 40:
                px += Kp;
                break;
              case 41:
                px += Kp2;
                py += Kp2;
                break;
              case 42:
                py += Kp;
                break;
              case 43:
                px += -Kp2;
                py += Kp2;
                break;
              case 44:
                px += -Kp;
                break;
              case 45:
                px += -Kp2;
                py += -Kp2;
                break;
              default:
                break;
            }
          }

          if (boty == 0 || boty == waypointCount) {
            if (px == 0) {
              if (py < 0) {
                py -= Kp2;
              } else {
                py += Kp2;
              }
            } else if (py == 0) {
              if (px < 0) {
                px -= Kp2;
              } else {
                px += Kp2;
              }
            }
          }

          edgeLeftX[boty] = waypointX[boty] + px;
          edgeLeftY[boty] = waypointY[boty] + py;
          edgeRightX[boty] = waypointX[boty] - px;
          edgeRightY[boty] = waypointY[boty] - py;
        }

        for (int boty2 = 0; boty2 < waypointCount; boty2++) {
          int nextRightX = edgeRightX[boty2 + 1];
          int nextRightY = edgeRightY[boty2 + 1];
          int rightX = edgeRightX[boty2];
          int rightY = edgeRightY[boty2];
          if (segmentsIntersect(nextRightX, nextRightY, edgeLeftX[boty2], edgeLeftY[boty2],
              rightX, rightY, edgeLeftX[boty2 + 1], edgeLeftY[boty2 + 1])) {
            segmentOpen[boty2] = false;
          } else {
            segmentOpen[boty2] = true;
          }
        }

        raceTick = 0;
        motorWidth = 40;
        motorHeight = 64;
        hudTimer = 0;
        hudMessage = -1;
        hudBlink = 0;
        timeLimitMinutes = 0;
        timeLimitSeconds = 0;
        timeLimitHundredths = 0;
        raceMinutes = 0;
        raceSeconds = 0;
        raceHundredths = 0;
        lapMinutes = 0;
        lapSeconds = 0;
        lapHundredths = 0;
        resultMinutes = -1;
        resultSeconds = -1;
        resultHundredths = -1;

        if (gameMode == 2) {
          // time limit from the best time plus five seconds per lap
          int l1 = (trackNumber - 1) * 4;
          timeLimitMinutes = getValue(15 + l1);
          timeLimitSeconds = getValue(14 + l1);
          timeLimitHundredths = 0;
          if (timeLimitMinutes == -1) {
            timeLimitMinutes = 1 * lapCount;
            timeLimitSeconds = 0;
          } else {
            timeLimitSeconds += 5;
            timeLimitSeconds *= lapCount;
            timeLimitMinutes *= lapCount;
            timeLimitMinutes += timeLimitSeconds / 60;
            timeLimitSeconds %= 60;
          }
        }

        raceStarted = false;
        raceFinished = false;
        finishCounter = 0;
        racerCount = opponentCount + 1;
        playerIndex = 0;
        playerPlace = racerCount;

        // place the racers on the grid behind each other
        int gridOffset = 3 * racerSpacing >> 1;
        int gridX = startX;
        int gridY = startY;
        if (startDirection <= 1) {
          if (startDirection == 0) {
            gridY -= gridOffset;
          } else {
            gridY += gridOffset;
            racerSpacing = -racerSpacing;
          }
        } else if (startDirection == 2) {
          gridX -= gridOffset;
        } else {
          gridX += gridOffset;
          racerSpacing = -racerSpacing;
        }

        passedSegments = new boolean[racerCount][waypointCount];
        for (int i = 0; i < racerCount; i++) {
          racerCheckpoint[i] = 0;
          for (int j = 0; j < waypointCount; j++) {
            passedSegments[i][j] = false;
          }

          racerSprites[i] = createSprite("MOTOR", 0, 0, motorWidth, motorHeight, 1);
          if (i != playerIndex && recolorEnabled) {
            int color = (selectedBike + i & 3) + 1;
            racerSprites[i].atlas = recolorSheet(motorSheet, "MOTOR" + color);
          } else {
            racerSprites[i].atlas = motorSheet;
          }
          racerSprites[i].renderer = shadowSheet;
          for (int j = 0; j < 10; j++) {
            racerSprites[i].setPartVisible(j, false);
          }
          racerSprites[i].setPartVisible(0, true);
          racerSprites[i].setDirection(true);

          racerCrashTimer[i] = 0;
          racerLapTime[i] = 0;

          int engine = engineLevel;
          int handling = handlingLevel;
          int suspension = suspensionLevel;
          if (i != playerIndex) {
            // opponents get stronger on later tracks
            int base = trackNumber * 128 / (trackCount - 1);
            if (trackNumber < 2) {
              engine = base + (nextRandom(28) + 12);
            } else if (trackNumber < 4) {
              engine = base + (nextRandom(34) + 12);
            } else if (trackNumber < 5) {
              engine = base + (nextRandom(38) + 12);
            } else {
              engine = base + (nextRandom(40) + 12);
            }
            if (engine < 32) {
              engine = 32;
            }
            if (engine > 255) {
              engine = 255;
            }

            int base2 = trackNumber * 128 / (trackCount - 1);
            if (trackNumber < 2) {
              handling = base2 + (nextRandom(28) + 12);
            } else if (trackNumber < 4) {
              handling = base2 + (nextRandom(34) + 15);
            } else if (trackNumber < 5) {
              handling = base2 + (nextRandom(38) + 17);
            } else {
              handling = base2 + (nextRandom(40) + 20);
            }
            if (handling < 32) {
              handling = 32;
            }
            if (handling > 255) {
              handling = 255;
            }

            int base3 = trackNumber * 128 / (trackCount - 1);
            if (trackNumber < 2) {
              suspension = base3 + (nextRandom(28) + 12);
            } else if (trackNumber < 4) {
              suspension = base3 + (nextRandom(34) + 15);
            } else if (trackNumber < 5) {
              suspension = base3 + (nextRandom(38) + 17);
            } else {
              suspension = base3 + (nextRandom(40) + 20);
            }
            if (suspension < 32) {
              suspension = 32;
            }
            if (suspension > 255) {
              suspension = 255;
            }
          }

          racerMaxSpeed[i] = 14 + 6 * engine / 255;
          racerGrip[i] = 1536 + 256 * handling / 255;
          racerReaction[i] = 512 + nextRandom(4608);
          racerAcceleration[i] = 12 + 5 * suspension / 255;
          if (i != playerIndex) {
            int bonus = (trackNumber - 1) * 10;
            racerMaxSpeed[i] = (60 + bonus) * racerMaxSpeed[i] / 60;
            racerAcceleration[i] = (60 + bonus) * racerAcceleration[i] / 60;
          }
          if (racerGrip[i] > 1792) {
            racerGrip[i] = 1792;
          }

          if (startDirection == 0) {
            racerAngle[i] = 768;
            racerSprites[i].frame = 4;
            racerSprites[i].mirrored = true;
          } else if (startDirection == 1) {
            racerAngle[i] = 256;
            racerSprites[i].frame = 4;
            racerSprites[i].mirrored = false;
          } else if (startDirection == 2) {
            racerAngle[i] = 0;
            racerSprites[i].frame = 0;
            racerSprites[i].mirrored = false;
          } else {
            racerAngle[i] = 512;
            racerSprites[i].frame = 8;
            racerSprites[i].mirrored = false;
          }
          racerSprites[i].refresh();

          racerSegment[i] = 0;
          racerX[i] = gridX << 8;
          racerY[i] = gridY << 8;
          racerSpeed[i] = 0;
          racerDriftX[i] = 0;
          racerDriftY[i] = 0;
          racerTurn[i] = 0;
          racerTilt[i] = 0;
          racerBoost[i] = 0;
          racerTargetSegment[i] = -1;
          racerVelocityX[i] = 0;
          racerVelocityY[i] = 0;
          racerTimer[i] = 0;
          racerLap[i] = 1;
          racerJump[i] = 0;

          if (startDirection <= 1) {
            gridY += racerSpacing;
          } else {
            gridX += racerSpacing;
          }
        }
        racerSprites[playerIndex].setPartVisible(1, true);
        startRace();

        int size = width;
        if (size < height) {
          size = height;
        }
        dustIndex = 0;
        for (int i = 0; i < dustCount; i++) {
          int minSize = size >> 4;
          dustSize[i] = minSize + nextRandom(minSize);
          dustX[i] = nextRandom(size);
          dustY[i] = nextRandom(size);
        }

        itilemap2.scrollTo((racerX[playerIndex] >> 8) - (width >> 1), (racerY[playerIndex] >> 8) - (height >> 1));

        if (gameMode == 2) {
          String g1 = getText(175);
          g1 = g1 + " " + timeLimitMinutes + ":";
          if (timeLimitSeconds < 10) {
            g1 = g1 + "0";
          }
          g1 = g1 + timeLimitSeconds + ":";
          if (timeLimitHundredths < 10) {
            g1 = g1 + "0";
          }
          lines = wrapString(g1 + timeLimitHundredths, width - 26, 16, 0, 0);
        } else {
          lines = wrapText(160 + nextRandom(3), width - 26, 16);
        }

        setPhase(3);
      }
      running = true;
    }
}
