import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseCanvas
{
    private boolean active;
    private int mode;
    private Resource primaryResource;
    private Resource secondaryResource;
    private byte lineHeight;
    private byte fontHeight;
    private Image bgImage;
    private Image backImage;
    private int mode2;
    private int bgColor;
    private int backColor;
    private int highlightBase;
    private int lineColor;
    private int outlineColor;
    private int frameColor;
    private int savedStat7;
    private int gaugeColor;
    private int logoBgColor;
    private int selectedIndex;
    private int countdown;
    private int initStep;
    private int bottomBarHeight;
    private String hintLeft;
    private String hintRight;
    private String hintCenter;
    private boolean hasBottomBar;
    private StringBuffer nameBuffer;
    public int score;
    private int markedIndex;
    private boolean hasSaved;
    private String[] textLines;
    private Scene scene2;
    private int cupIndex;
    private int coinCount;
    private int rivalCount;
    private int carCount;
    private int cameraOffsetX;
    private int cameraHeight;
    private int playerIndex;
    private int[] lap;
    private int leftOffset;
    private int finishTimer;
    private int[] posX;
    private int[] posY;
    private int[] cellEnds;
    private int[] animFrame;
    private int[] flashTimer;
    private int[] angles;
    private int[] sortOrder;
    private int[] sortedY;
    private boolean[] isHighlighted;
    private Sprite[] sprites;
    private int[] gaugeMeters;
    private boolean blinkSuppressed;
    private int bonusTimer;
    private Sprite bikeDisplay;
    private int panelWidth;
    private int panelOffset;
    private Image bannerImage;
    private int bannerHeight;
    private Image engineImage;
    private Image barImage;
    private Image frameImage2;
    private Image iconImage2;
    private Image markerImage;
    private boolean hasCheckpoints;
    private int checkpointIndex;
    private int[] checkpointX;
    private int[] checkpointY;
    private int clockHours;
    private int clockMinutes;
    private int clockTicks;
    private int enemyCount;
    private int[] laserY;
    private int[] laserX;
    private int[] laserLength;
    private int bikeIndex;
    private int barWidthA;
    private int barWidthB;
    private int barWidthC;
    private int bikeCount;
    private int maxIndex;
    private int animTimer;
    private boolean finished;
    private int pauseTimer;
    private boolean paused;
    private boolean cycleDone;
    private String choiceNameA;
    private String choiceNameB;
    private String choiceNameC;
    private String choiceNameD;
    private boolean bonusReady;
    private boolean bonusFlag2;
    private int cupLimit1;
    private int cupLimit2;
    private int cupLimit3;
    private int cupLimit4;

    public void paintScreen(Graphics graphics)
    {
        graphics.setClip(0, 0, width, height);
        if(frameCounter == 1) //loading
        {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(bgImage, width - bgImage.getWidth() >> 1, height - bgImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xffffff);
            int progress = initStep;
            int steps = 12;
            if(progress > steps)
                progress = steps;
            int barX = width * progress / steps;
            graphics.fillRect(barX, height - 4, width - barX, 4);
        } else if(frameCounter == 6) //dialog
        {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, width, height);
            int rowHeight = this.lineHeight;
            rowHeight += 4;
            int textHeight = textLines.length * rowHeight;
            int textY = (height - rowHeight >> 1) - this.lineHeight - 12;
            if(textY < 5)
                textY = 5;
            int overflow = textY + textHeight + 5 - (height - this.lineHeight - 6);
            if(overflow > 0)
                textY -= overflow;
            graphics.setColor(backColor);
            int boxX = 15;
            int boxWidth = width - 40 + 10;
            int boxHeight = textHeight + 10 + this.lineHeight;
            graphics.fillRoundRect(boxX, textY - 5, boxWidth, boxHeight, 10, 10);
            int buttonY = textY - 5 + textHeight + 8;
            graphics.setClip(0, buttonY, width, height);
            graphics.setColor(this.bgColor);
            graphics.fillRoundRect(boxX, textY - 5, boxWidth, boxHeight, 10, 10);
            graphics.setClip(0, 0, width, height);
            graphics.setColor(outlineColor);
            graphics.drawRoundRect(boxX, textY - 5, boxWidth, boxHeight, 10, 10);
            for(int line = 0; line < textLines.length; line++)
            {
                String text = textLines[line];
                drawText(graphics, text, 0, textY, 0, 16, 1, width - textWidth(text, 0, false));
                textY += rowHeight;
            }
            drawText(graphics, getString(1), boxX + 7, buttonY + 1, 0, 16, 0, 0);
            String rightLabel = getString(2);
            drawText(graphics, rightLabel, boxX + boxWidth - 7 - textWidth(rightLabel, 1, false), buttonY + 1, 0, 16, 0, 0);
        } else if(frameCounter == 5) //logo
        {
            graphics.setColor(logoBgColor);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(backImage, width - backImage.getWidth() >> 1, height - backImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            drawStringId(graphics, 255, 0, height - fontHeight - 2, -1);
        } else if(frameCounter == 21)
        {
            drawMenuFrame(graphics, 26);
            int textY = 30 + this.lineHeight + 2;
            int rowHeight = this.lineHeight + 3;
            int lastLine = textLines.length;
            int textHeight = lastLine * rowHeight - 3;
            int areaHeight = height - (textY << 1) + 14;
            int line;
            if(textHeight > areaHeight)
            {
                if(upHeld)
                {
                    selectedIndex--;
                    if(selectedIndex < 0)
                        selectedIndex = 0;
                }
                int visibleLines = areaHeight / rowHeight;
                if(this.downHeld)
                {
                    selectedIndex++;
                    if(selectedIndex >= textLines.length - visibleLines)
                        selectedIndex = textLines.length - visibleLines;
                }
                lastLine = visibleLines + selectedIndex;
                line = selectedIndex;
            } else
            {
                line = 0;
                textY = height - textHeight >> 1;
            }
            if(selectedIndex > 0)
                drawText(graphics, "{", 0, textY - this.lineHeight - 1, 0, 16, 1, width - textWidth("{", 0, false));
            for(; line < lastLine; line++)
            {
                drawText(graphics, textLines[line], 0, textY, 0, 16, 1, width - textWidth(textLines[line], 0, false));
                textY += rowHeight;
            }
            if(line != textLines.length)
                drawText(graphics, "}", 0, textY, 0, 16, 1, width - textWidth("}", 0, false));
        } else if(frameCounter == 22)
        {
            drawMenuFrame(graphics, 27);
            int textY = 30 + this.lineHeight + 2;
            int rowHeight = this.lineHeight + 3;
            int lastLine = textLines.length;
            int textHeight = lastLine * rowHeight - 3;
            int areaHeight = height - (textY << 1) + 14;
            int line;
            if(textHeight > areaHeight)
            {
                if(upHeld)
                {
                    selectedIndex--;
                    if(selectedIndex < 0)
                        selectedIndex = 0;
                }
                int visibleLines = areaHeight / rowHeight;
                if(this.downHeld)
                {
                    selectedIndex++;
                    if(selectedIndex >= textLines.length - visibleLines)
                        selectedIndex = textLines.length - visibleLines;
                }
                lastLine = visibleLines + selectedIndex;
                line = selectedIndex;
            } else
            {
                line = 0;
                textY = height - textHeight >> 1;
            }
            if(selectedIndex > 0)
                drawText(graphics, "{", 0, textY - this.lineHeight - 1, 0, 16, 1, width - textWidth("{", 0, false));
            for(; line < lastLine; line++)
            {
                drawText(graphics, textLines[line], 0, textY, 0, 16, 1, width - textWidth(textLines[line], 0, false));
                textY += rowHeight;
            }
            if(line != textLines.length)
                drawText(graphics, "}", 0, textY, 0, 16, 1, width - textWidth("}", 0, false));
        } else if(frameCounter == 8) //main menu
        {
            drawMenuFrame(graphics, 32);
            int minTop = 45;
            int bottomMargin = 25;
            int baseTop = 45;
            int spacing = 6;
            int topY = baseTop * height / 208;
            if(topY < minTop)
                topY = minTop;
            int bottomY = height - bottomMargin;
            int itemHeight = (fontHeight + spacing) * height / 208;
            if(itemHeight < fontHeight + 2)
                itemHeight = fontHeight + 2;
            int itemY = topY + itemHeight;
            int item = 0;
            int visibleItems = (bottomY - itemY) / itemHeight;
            int focusItem = selectedIndex + (visibleItems >> 1);
            if(focusItem >= 8)
                focusItem = 7;
            // skip as many leading items as needed to keep the focused one on screen
            for(int y = itemY + focusItem * itemHeight; y >= bottomY; y -= itemHeight)
                item++;
            if(item > selectedIndex)
                item = selectedIndex;
            if(item != 0)
                drawText(graphics, "{", 0, itemY - itemHeight, 0, 4, 1, width - textWidth("{", 0, true));
            for(; item < 8; item++)
            {
                int textId = 22;
                if(item == 1)
                    textId = 26;
                if(item == 2)
                    textId = 27;
                if(item == 3)
                    textId = 12;
                if(item == 4)
                    textId = 14;
                if(item == 5)
                    textId = 21;
                if(item == 6)
                    textId = 31;
                if(item == 7)
                    textId = 5;
                String label = getString(textId);
                int font = 0;
                int offsetY = 0;
                boolean fits = true;
                if(textWidth(label, font, true) > width - 4)
                {
                    fits = false;
                    offsetY = 1;
                }
                int style = 0;
                if(item == selectedIndex)
                {
                    style = 4;
                    graphics.setClip(0, 0, width, height);
                    int base = highlightBase;
                    int pulse = sin(countdown << 4) >> 3;
                    pulse += 32;
                    graphics.setColor(base + pulse + (pulse << 8) + (pulse << 16));
                    graphics.fillRect(0, itemY - 1, width, fontHeight + 2);
                }
                if(fits)
                {
                    drawText(graphics, label, 0, itemY + offsetY, font, style, 1, width - textWidth(label, font, fits));
                } else
                {
                    style += 16;
                    drawText(graphics, label, 0, itemY + offsetY, font, style, 1, width - textWidth(label, font, fits));
                }
                itemY += itemHeight;
                if(itemY >= bottomY)
                    break;
            }
            if(++item < 8)
                drawText(graphics, "}", 0, itemY, 0, 4, 1, width - textWidth("}", 0, true));
        } else if(frameCounter == 17)
        {
            if(cycleDone)
                drawMenuFrame(graphics, 181);
            else
                drawMenuFrame(graphics, 182);
            int boxWidth = width - 40;
            int headerHeight = 20;
            int boxTop = 40;
            int boxBottom = height - bottomBarHeight - 40;
            graphics.setClip(0, boxTop + 1, width, height);
            graphics.setColor(lineColor);
            int boxX = width - boxWidth >> 1;
            graphics.drawRect(boxX, boxTop + headerHeight, boxWidth, boxBottom + this.lineHeight + 4 - boxTop - headerHeight);
            graphics.fillRect(boxX, boxBottom, boxWidth, this.lineHeight + 4);
            graphics.setColor(0x000000);
            int boxRight = boxX + boxWidth;
            int hatchTop = boxTop + headerHeight + 1;
            int hatchHeight = boxBottom - hatchTop;
            graphics.setClip(boxX, hatchTop, boxWidth, hatchHeight);
            for(int lineX = boxX + 1; lineX < boxRight; lineX += 2)
            {
                graphics.drawLine(lineX, hatchTop, lineX + hatchHeight, hatchTop + hatchHeight);
            }
            int lineLength = boxWidth;
            if(boxBottom > lineLength)
                lineLength = boxBottom;
            for(int lineY = hatchTop; lineY < boxBottom; lineY += 2)
            {
                graphics.drawLine(boxX + 1, lineY, boxX + 1 + lineLength, lineY + lineLength);
            }
            int style = 0;
            boxX += 6;
            int rowY = hatchTop + 10;
            int valueX = boxX + 36;
            int rowHeight = fontHeight + 8;
            drawText(graphics, getString(171), boxX, rowY, 0, style, 0, 0);
            String valueA = "- " + choiceNameA;
            if(leftOffset == 1 && (countdown & 7) < 3)
                valueA = "- ";
            drawText(graphics, valueA, valueX, rowY, 0, style, 0, 0);
            rowY += rowHeight;
            drawText(graphics, getString(172), boxX, rowY, 0, style, 0, 0);
            String valueB = "- " + choiceNameB;
            if(leftOffset == 2 && (countdown & 7) < 3)
                valueB = "- ";
            drawText(graphics, valueB, valueX, rowY, 0, style, 0, 0);
            rowY += rowHeight;
            drawText(graphics, getString(173), boxX, rowY, 0, style, 0, 0);
            String valueC = "- " + choiceNameC;
            if(leftOffset == 3 && (countdown & 7) < 3)
                valueC = "- ";
            drawText(graphics, valueC, valueX, rowY, 0, style, 0, 0);
            rowY += rowHeight;
            drawText(graphics, getString(174), boxX, rowY, 0, style, 0, 0);
            String valueD = "- " + choiceNameD;
            if(leftOffset == 4 && (countdown & 7) < 3)
                valueD = "- ";
            drawText(graphics, valueD, valueX, rowY, 0, style, 0, 0);
        } else if(frameCounter == 26)
        {
            drawMenuFrame(graphics, 181);
            int rowHeight = fontHeight + 2;
            int textY = height - textLines.length * rowHeight >> 1;
            for(int line = 0; line < textLines.length; line++)
            {
                String text = textLines[line];
                drawText(graphics, text, 0, textY, 0, 16, 1, width - textWidth(text, 0, false));
                textY += rowHeight;
            }
        } else if(frameCounter == 25)
        {
            if(bonusReady)
                drawMenuFrame(graphics, 181);
            else
                drawMenuFrame(graphics, 182);
            int rowHeight = fontHeight + 2;
            int textY = height - textLines.length * rowHeight >> 1;
            for(int line = 0; line < textLines.length; line++)
            {
                String text = textLines[line];
                drawText(graphics, text, 0, textY, 0, 16, 1, width - textWidth(text, 0, false));
                textY += rowHeight;
            }
            if(bonusFlag2 && (countdown & 0x1f) <= 15)
            {
                int hintY = height - bottomBarHeight - (this.lineHeight + 2) * 2 - 3;
                String firstHint = getString(54) + " " + getString(85);
                drawText(graphics, firstHint, 0, hintY, 0, 16, 1, width - textWidth(firstHint, 0, false));
                hintY += this.lineHeight + 2;
                String secondHint = getString(86);
                drawText(graphics, secondHint, 0, hintY, 0, 16, 1, width - textWidth(secondHint, 0, false));
            }
        } else if(frameCounter == 16) //cup selection
        {
            drawMenuFrame(graphics, 81);
            if(engineImage != null)
                graphics.drawImage(engineImage, width - engineImage.getWidth() >> 1, height - engineImage.getHeight() + 10 >> 1, Graphics.TOP | Graphics.LEFT);
            int panelHeight = (fontHeight + 8) * 2;
            int panelY = height - bottomBarHeight - panelHeight - 6;
            graphics.setClip(0, panelY, width, panelHeight);
            graphics.setColor(0x000000);
            for(int lineX = 0; lineX < width; lineX += 2)
            {
                graphics.drawLine(lineX, panelY, lineX + panelHeight, panelY + panelHeight);
            }
            for(int lineY = panelY + 2; lineY < panelY + panelHeight; lineY += 2)
            {
                graphics.drawLine(0, lineY, panelHeight, lineY + panelHeight);
            }
            graphics.setClip(0, 0, width, height);
            graphics.setColor(lineColor);
            graphics.fillRect(0, panelY, width, 1);
            graphics.fillRect(0, panelY + panelHeight, width, 1);
            panelY += 6;
            boolean flash = false;
            if((countdown & 0x7f) <= 63)
                flash = true;
            String cupName;
            if(cupIndex == this.cupLimit2)
            {
                cupName = getString(90);
                flash = true;
            } else if(cupIndex == cupLimit3)
            {
                cupName = getString(91);
                if(!flash)
                    cupName = getString(51);
            } else if(cupIndex == cupLimit4)
            {
                cupName = getString(92);
                if(!flash)
                    cupName = getString(52);
            } else
            {
                cupName = getString(93);
                if(!flash)
                    cupName = getString(53);
            }
            String prefix = cupName + " ";
            String title;
            if(!flash)
                title = prefix + getString(85);
            else
                title = prefix + getString(94);
            drawText(graphics, title, 0, panelY, 0, 0, 1, width - textWidth(title, 0, true));
            int subtitleY = panelY + (fontHeight + 4);
            String subtitle;
            if(!flash)
                subtitle = getString(86);
            else
                subtitle = getString(82);
            drawText(graphics, subtitle, 0, subtitleY, 0, 0, 1, width - textWidth(subtitle, 0, true));
            if(cupIndex == 1)
            {
                int lineY = 35;
                int rowHeight = fontHeight + 2;
                for(int line = 0; line < textLines.length; line++)
                {
                    String text = textLines[line];
                    drawText(graphics, text, 0, lineY, 0, 0, 1, width - textWidth(text, 0, true));
                    lineY += rowHeight;
                }
            }
        } else if(frameCounter == 15) //cup screen
        {
            if(mode2 == 5)
                drawMenuFrame(graphics, 27);
            else if(mode2 != 4)
                drawMenuFrame(graphics, 69);
            else
                drawMenuFrame(graphics, 26);
            if(countdown > 2)
            {
                int bandY = 40;
                int bandHeight = 16;
                graphics.setColor(backColor);
                graphics.fillRect(0, bandY, width, bandHeight);
                graphics.setColor(lineColor);
                graphics.fillRect(0, bandY - 2, width, 1);
                graphics.fillRect(0, bandY + bandHeight + 1, width, 1);
                String title = getString(70 + cupIndex - 1);
                bandY += 3;
                int style = 0;
                if(selectedIndex == 0 && mode2 != 4)
                    style = 4;
                int titleWidth;
                if(textWidth(title, 0, true) < width - 10)
                {
                    titleWidth = textWidth(title, 0, true);
                    drawText(graphics, title, 0, bandY, 0, style, 1, width - titleWidth);
                } else
                {
                    style += 16;
                    titleWidth = textWidth(title, 0, false);
                    drawText(graphics, title, 0, bandY + 1, 0, style, 1, width - titleWidth);
                }
                if(selectedIndex == 0 && mode2 != 4 && mode2 != 5)
                {
                    int centerX = width >> 1;
                    int halfWidth = titleWidth >> 1;
                    String leftBracket = "[";
                    drawText(graphics, leftBracket, centerX - halfWidth - textWidth(leftBracket, 0, true) - 2, bandY, 0, 0, 0, 0);
                    drawText(graphics, "]", centerX + halfWidth + 2, bandY, 0, 0, 0, 0);
                }
            }
            if(mode2 != 4 && mode2 != 5 && mode2 != 0)
            {
                if(countdown > 8 && mode2 != 3)
                {
                    int numberOffset = 16;
                    int labelX = 30;
                    int rowY = height - 40;
                    int style = 0;
                    if(selectedIndex == 1)
                        style = 4;
                    String label;
                    if(coinCount == 1)
                        label = getString(100);
                    else
                        label = getString(101);
                    drawText(graphics, label, labelX, rowY, 0, style, 0, 0);
                    String number = Integer.toString(coinCount);
                    drawText(graphics, number, labelX - numberOffset - (textWidth(number, 0, true) >> 1), rowY, 0, style, 0, 0);
                    if(selectedIndex == 1)
                    {
                        String brackets = "[  ]";
                        drawText(graphics, brackets, labelX - numberOffset - (textWidth(brackets, 1, true) >> 1), rowY, 1, 0, 0, 0);
                    }
                    int secondY = rowY + (fontHeight + 4);
                    int secondStyle = 0;
                    if(selectedIndex == 2)
                        secondStyle = 4;
                    String secondLabel;
                    if(rivalCount == 1)
                        secondLabel = getString(102);
                    else
                        secondLabel = getString(103);
                    drawText(graphics, secondLabel, labelX, secondY, 0, secondStyle, 0, 0);
                    String secondNumber = Integer.toString(rivalCount);
                    drawText(graphics, secondNumber, labelX - numberOffset - (textWidth(secondNumber, 0, true) >> 1), secondY, 0, secondStyle, 0, 0);
                    if(selectedIndex == 2)
                    {
                        String brackets = "[  ]";
                        drawText(graphics, brackets, labelX - numberOffset - (textWidth(brackets, 1, true) >> 1), secondY, 1, 0, 0, 0);
                    }
                }
            } else if(mode2 == 4)
            {
                int rowY = height - 36;
                String status;
                if(cupIndex >= cupLimit3)
                    status = getString(98);
                else
                    status = getString(95);
                drawText(graphics, status, width - textWidth(status, 0, false) >> 1, rowY, 0, 16, 0, 0);
                int cupRowY = rowY + (this.lineHeight + 2);
                String cupClass;
                if(cupIndex >= 1 && cupIndex < this.cupLimit2)
                    cupClass = getString(173);
                else if(cupIndex >= this.cupLimit2 && cupIndex < cupLimit3)
                    cupClass = getString(172);
                else
                    cupClass = getString(171);
                String cupLabel = cupClass + " " + getString(180);
                drawText(graphics, cupLabel, width - textWidth(cupLabel, 0, false) >> 1, cupRowY, 0, 20, 0, 0);
            }
            String cupText = cupIndex + "/" + cupLimit1;
            if(mode2 == 4)
                cupText = getString(110) + " " + cupIndex;
            else if(mode2 == 5)
                cupText = getString(110) + " " + getValue(6);
            int imageX;
            if(engineImage != null)
                imageX = width - engineImage.getWidth() >> 1;
            else
                imageX = width - textWidth(cupText, 0, false) >> 1;
            int imageY = 75;
            if(height <= 120)
                imageY -= 15;
            if(frameImage2 != null)
            {
                imageX -= frameImage2.getWidth() - 15;
                graphics.setClip(0, 0, width, height);
                int frameX = width - frameImage2.getWidth() - 8;
                graphics.drawImage(frameImage2, frameX, imageY - 10, Graphics.TOP | Graphics.LEFT);
                if(mode2 == 4)
                {
                    String rank;
                    if(cupIndex < this.cupLimit2)
                        rank = getString(90);
                    else if(cupIndex < cupLimit3)
                        rank = getString(91);
                    else if(cupIndex < cupLimit4)
                        rank = getString(92);
                    else
                        rank = getString(93);
                    int rankY = imageY + frameImage2.getHeight() - 8;
                    drawText(graphics, rank, frameX + (frameImage2.getWidth() - textWidth(rank, 0, false) >> 1), rankY, 0, 16, 0, 0);
                    String suffix = getString(94);
                    drawText(graphics, suffix, frameX + (frameImage2.getWidth() - textWidth(suffix, 0, false) >> 1), rankY + this.lineHeight + 1, 0, 16, 0, 0);
                }
            } else if(mode2 == 4)
            {
                String rank;
                if(cupIndex < this.cupLimit2)
                    rank = getString(90);
                else if(cupIndex < cupLimit3)
                    rank = getString(91);
                else if(cupIndex < cupLimit4)
                    rank = getString(92);
                else
                    rank = getString(93);
                int frameX = width - 49 - 8;
                int rankY = imageY + 79 - 8;
                drawText(graphics, rank, frameX + (49 - textWidth(rank, 0, false) >> 1), rankY, 0, 16, 0, 0);
                String suffix = getString(94);
                drawText(graphics, suffix, frameX + (49 - textWidth(suffix, 0, false) >> 1), rankY + this.lineHeight + 1, 0, 16, 0, 0);
            }
            if(countdown > 4)
            {
                int unlockSetting = getValue(12);
                int clockThreshold;
                if(unlockSetting == 0)
                    clockThreshold = this.cupLimit2;
                else if(unlockSetting == 1)
                    clockThreshold = cupLimit3;
                else if(unlockSetting == 2)
                    clockThreshold = cupLimit4;
                else
                    clockThreshold = cupLimit1 + 1;
                if(engineImage != null)
                {
                    int cupImageHeight = engineImage.getHeight() / cupLimit1;
                    drawText(graphics, cupText, imageX + (engineImage.getWidth() - textWidth(cupText, 0, false) >> 1), imageY - 10, 0, 16, 0, 0);
                    graphics.setClip(0, imageY, width, cupImageHeight);
                    graphics.drawImage(engineImage, imageX, imageY - cupImageHeight * (cupIndex - 1), Graphics.TOP | Graphics.LEFT);
                    if(cupIndex >= clockThreshold && (countdown & 7) < 4)
                    {
                        graphics.setClip(0, 0, width, height);
                        String clockLabel = getString(48);
                        if(barImage == null)
                        {
                            int clockY = imageY + (cupImageHeight - this.lineHeight >> 1);
                            drawText(graphics, clockLabel, width - textWidth(clockLabel, 0, false) >> 1, clockY, 0, 16, 0, 0);
                        } else
                        {
                            int clockX = width - barImage.getWidth() >> 1;
                            int clockY = imageY + (cupImageHeight - barImage.getHeight() >> 1);
                            if(frameImage2 != null)
                                clockX -= frameImage2.getWidth() - 15;
                            graphics.drawImage(barImage, clockX, clockY, Graphics.TOP | Graphics.LEFT);
                            drawText(graphics, clockLabel, clockX + (barImage.getWidth() - textWidth(clockLabel, 0, false) >> 1),
                                    clockY + (barImage.getHeight() - this.lineHeight >> 1), 0, 16, 0, 0);
                        }
                    }
                    imageY += cupImageHeight + 4;
                } else
                {
                    imageX = 5;
                    imageY += 5;
                    if(cupIndex >= clockThreshold && (countdown & 7) < 4)
                        cupText = cupText + " " + getString(48);
                    drawText(graphics, cupText, imageX, imageY - 10, 0, 16, 0, 0);
                    imageY += this.lineHeight * 2;
                }
            }
            if(countdown > 6)
            {
                String scoreLabel = getString(65);
                int labelWidth = textWidth(scoreLabel, 0, false);
                int timeLabelWidth = textWidth(getString(66), 0, false);
                if(timeLabelWidth > labelWidth)
                    labelWidth = timeLabelWidth;
                int cupTarget = 116;
                if(cupIndex == 2)
                    cupTarget = 284;
                if(cupIndex == 3)
                    cupTarget = 191;
                if(cupIndex == 4)
                    cupTarget = 194;
                if(cupIndex == 5)
                    cupTarget = 225;
                if(cupIndex == 6)
                    cupTarget = 253;
                if(cupIndex == 7)
                    cupTarget = 308;
                if(cupIndex == 8)
                    cupTarget = 295;
                int scoreX = imageX + labelWidth - textWidth(scoreLabel, 0, false);
                if(scoreX < 1)
                    scoreX = 1;
                drawText(graphics, scoreLabel + " " + cupTarget, scoreX, imageY, 0, 16, 0, 0);
                int timeY = imageY + (this.lineHeight + 2);
                String timeLabel = getString(66);
                int timeX = imageX + labelWidth - textWidth(timeLabel, 0, false);
                String prefix = timeLabel + " ";
                int recordOffset = (cupIndex - 1) * 4;
                String timeText;
                if(mode2 == 3)
                {
                    timeText = prefix + getValue(16 + recordOffset);
                } else
                {
                    int minutes = getValue(15 + recordOffset);
                    if(minutes == -1)
                    {
                        timeText = prefix + "XX:XX:XX";
                    } else
                    {
                        String text = prefix + minutes;
                        text = text + ":";
                        int seconds = getValue(14 + recordOffset);
                        if(seconds < 10)
                            text = text + "0" + seconds;
                        else
                            text = text + seconds;
                        text = text + ":";
                        int fraction = getValue(13 + recordOffset);
                        if(fraction < 10)
                            timeText = text + "0" + fraction;
                        else
                            timeText = text + fraction;
                    }
                }
                if(timeX < 1)
                    timeX = 1;
                drawText(graphics, timeText, timeX, timeY, 0, 16, 0, 0);
            }
        } else if(frameCounter == 14) //bike selection
        {
            drawMenuFrame(graphics, 80);
            int panelX = (width - panelWidth >> 1) - 15;
            int panelY = height - panelOffset - bottomBarHeight - 10;
            if(panelX < 7)
                panelX = 7;
            bikeDisplay.draw(graphics, panelX - (animTimer * width >> 3), panelY);
            if(animTimer >= -6 && animTimer <= 0)
            {
                String bikeName = getString(55 + bikeIndex) + getString(50 + maxIndex).substring(0, 3);
                int style = 0;
                if(selectedIndex == 0 && (countdown & 7) < 4)
                    style = 4;
                drawText(graphics, bikeName, panelX - 5, panelY - 3, 0, style, 0, 0);
                graphics.setClip(0, 0, width, height);
            }
            if(animTimer >= -4 && animTimer <= 0)
            {
                int boxX = panelX - 5;
                int boxY = panelY + 20;
                graphics.drawImage(frameImage2, boxX, boxY, Graphics.TOP | Graphics.LEFT);
                String label = getString(37 + bikeCount);
                drawText(graphics, label, boxX + (frameImage2.getWidth() - textWidth(label, 0, false) >> 1), boxY + 1 + frameImage2.getHeight(), 0, 16, 0, 0);
                graphics.setClip(0, 0, width, height);
                graphics.setColor(frameColor);
                if(selectedIndex == 1 && (countdown & 7) < 4)
                    graphics.setColor(savedStat7);
                graphics.drawRect(boxX, boxY, frameImage2.getWidth() - 1, frameImage2.getHeight() - 1);
                int connectorX = boxX + frameImage2.getWidth();
                int connectorY = boxY + (frameImage2.getHeight() >> 1);
                graphics.fillRect(connectorX, connectorY, 20, 1);
                connectorX += 20;
                graphics.fillRect(connectorX, connectorY, 1, 20);
            }
            int statsWidth = 116;
            int statsHeight = 3 * barImage.getHeight() + 4;
            if(animTimer >= -2 && animTimer <= 0)
            {
                int engineX = panelX + panelWidth - 5;
                int engineY = panelY + 50;
                graphics.drawImage(engineImage, engineX, engineY, Graphics.TOP | Graphics.LEFT);
                int engineLeft = engineX;
                int engineTop = engineY;
                String engineName = getString(50 + maxIndex);
                drawText(graphics, engineName, engineX + (engineImage.getWidth() - textWidth(engineName, 0, false) >> 1), engineY + 1 + engineImage.getHeight(), 0, 16, 0, 0);
                graphics.setClip(0, 0, width, height);
                graphics.setColor(frameColor);
                if(selectedIndex == 2 && (countdown & 7) < 4)
                    graphics.setColor(savedStat7);
                graphics.drawRect(engineX, engineY, engineImage.getWidth() - 1, engineImage.getHeight() - 1);
                int connectorY = engineY + (engineImage.getHeight() >> 1);
                graphics.fillRect(engineX - 40, connectorY, 40, 1);
                engineX -= 40;
                graphics.fillRect(engineX, connectorY, 1, 20);
                panelX = 4;
                panelY = height - bottomBarHeight - 4 - statsHeight;
                graphics.setColor(this.bgColor);
                graphics.fillRect(panelX, panelY, statsWidth, statsHeight);
                graphics.setColor(lineColor);
                graphics.drawRect(panelX, panelY, statsWidth, statsHeight);
                int unlockSetting = getValue(12);
                int clockThreshold;
                if(unlockSetting == 0)
                    clockThreshold = 1;
                else if(unlockSetting == 1)
                    clockThreshold = 1;
                else if(unlockSetting == 2)
                    clockThreshold = 2;
                else if(unlockSetting == 3)
                    clockThreshold = 3;
                else if(unlockSetting == 4)
                    clockThreshold = 4;
                else
                    clockThreshold = 5;
                if(maxIndex >= clockThreshold && (countdown & 7) < 4)
                {
                    String clockLabel = getString(48);
                    if(iconImage2 == null)
                    {
                        drawText(graphics, clockLabel, engineLeft + (engineImage.getWidth() - textWidth(clockLabel, 0, false) >> 1),
                                engineTop + (engineImage.getHeight() - this.lineHeight >> 1), 0, 16, 0, 0);
                    } else
                    {
                        int iconX = engineLeft + (engineImage.getWidth() - iconImage2.getWidth() >> 1);
                        int iconY = engineTop + (engineImage.getHeight() - iconImage2.getHeight() >> 1);
                        graphics.drawImage(iconImage2, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                        drawText(graphics, clockLabel, iconX + (iconImage2.getWidth() - textWidth(clockLabel, 0, false) >> 1),
                                iconY + (iconImage2.getHeight() - this.lineHeight >> 1), 0, 16, 0, 0);
                    }
                }
            }
            if(animTimer == 0)
            {
                graphics.setColor(gaugeColor);
                int barX = panelX + (statsWidth - 2 - barImage.getWidth());
                panelY += 2;
                int firstWidth = barImage.getWidth() * barWidthA >> 8;
                graphics.setClip(barX, panelY, firstWidth, barImage.getHeight());
                graphics.drawImage(barImage, barX, panelY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, width, height);
                graphics.drawRect(barX, panelY, firstWidth - 1, barImage.getHeight() - 1);
                int secondY = panelY + barImage.getHeight();
                int secondWidth = barImage.getWidth() * barWidthB >> 8;
                graphics.setClip(barX, secondY, secondWidth, barImage.getHeight());
                graphics.drawImage(barImage, barX, secondY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, width, height);
                graphics.drawRect(barX, secondY, secondWidth, barImage.getHeight() - 1);
                int thirdY = secondY + barImage.getHeight();
                int thirdWidth = barImage.getWidth() * barWidthC >> 8;
                graphics.setClip(barX, thirdY, thirdWidth, barImage.getHeight());
                graphics.drawImage(barImage, barX, thirdY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, width, height);
                graphics.drawRect(barX, thirdY, thirdWidth, barImage.getHeight() - 1);
                int labelX = 7;
                int labelY = height - bottomBarHeight - 2 - statsHeight;
                drawText(graphics, getString(34), labelX, labelY, 0, 16, 0, 0);
                int secondLabelY = labelY + barImage.getHeight();
                drawText(graphics, getString(35), labelX, secondLabelY, 0, 16, 0, 0);
                int thirdLabelY = secondLabelY + barImage.getHeight();
                drawText(graphics, getString(36), labelX, thirdLabelY, 0, 16, 0, 0);
            }
        } else if(frameCounter == 12)
        {
            drawMenuFrame(graphics, 22);
            int minTop = 45;
            int bottomMargin = 20;
            int baseTop = 45;
            int spacing = 6;
            int topY = baseTop * height / 208;
            if(topY < minTop)
                topY = minTop;
            int bottomY = height - bottomMargin;
            int itemHeight = (fontHeight + spacing) * height / 208;
            if(itemHeight < fontHeight + 2)
                itemHeight = fontHeight + 2;
            int itemY = topY + itemHeight;
            int item = 0;
            int visibleItems = (bottomY - itemY) / itemHeight;
            int focusItem = selectedIndex + (visibleItems >> 1);
            if(focusItem >= 4)
                focusItem = 3;
            for(int y = itemY + focusItem * itemHeight; y >= bottomY; y -= itemHeight)
                item++;
            if(item > selectedIndex)
                item = selectedIndex;
            if(item != 0)
                drawText(graphics, "{", 0, itemY - itemHeight, 0, 4, 1, width - textWidth("{", 0, true));
            for(; item < 4; item++)
            {
                int textId = 23;
                if(item == 1)
                    textId = 22;
                if(item == 2)
                    textId = 24;
                if(item == 3)
                    textId = 25;
                String label = getString(textId);
                int font = 1;
                boolean fits = true;
                int offsetY = 0;
                // fall back to smaller fonts when the label is too wide
                if(textWidth(label, font, true) > width - 4)
                {
                    font = 0;
                    if(textWidth(label, font, true) > width - 4)
                    {
                        font = 2;
                        fits = false;
                        offsetY = 1;
                        if(textWidth(label, font, false) > width - 4)
                            font = 1;
                    }
                }
                int style = 0;
                if(item == selectedIndex)
                {
                    style = 4;
                    graphics.setClip(0, 0, width, height);
                    int base = highlightBase;
                    int pulse = sin(countdown << 4) >> 3;
                    pulse += 32;
                    graphics.setColor(base + pulse + (pulse << 8) + (pulse << 16));
                    graphics.fillRect(0, itemY - 1, width, fontHeight + 2);
                }
                if(fits)
                {
                    drawText(graphics, label, 0, itemY + offsetY, font, style, 1, width - textWidth(label, font, fits));
                } else
                {
                    style += 16;
                    drawText(graphics, label, 0, itemY + offsetY, font, style, 1, width - textWidth(label, font, fits));
                }
                itemY += itemHeight;
                if(itemY >= bottomY)
                    break;
            }
            if(++item < 4)
                drawText(graphics, "}", 0, itemY, 0, 4, 1, width - textWidth("}", 0, true));
        } else if(frameCounter == 10) //high scores
        {
            drawMenuFrame(graphics, 12);
            int minTop = 40;
            int bottomMargin = 70;
            int baseTop = 50;
            int spacing = 4;
            int topY = baseTop * height / 208;
            if(topY < minTop)
                topY = minTop;
            int rowHeight = spacing + this.lineHeight;
            int bottomY = height - bottomMargin;
            int boxWidth = 132;
            int headerHeight = 20;
            int boxTop = 29;
            String title = getString(25);
            drawText(graphics, title, 0, boxTop + headerHeight - this.lineHeight - 2, 1, 20, 1, width - textWidth(title, 1, false));
            graphics.setClip(0, boxTop + 1, width, height);
            graphics.setColor(lineColor);
            int boxX = width - boxWidth >> 1;
            graphics.drawRect(boxX, boxTop + headerHeight, boxWidth, bottomY + this.lineHeight + 4 - boxTop - headerHeight);
            graphics.fillRect(boxX, bottomY, boxWidth, this.lineHeight + 4);
            graphics.setColor(0x000000);
            int boxRight = boxX + boxWidth;
            int hatchTop = boxTop + headerHeight + 1;
            int hatchHeight = bottomY - hatchTop;
            graphics.setClip(boxX, hatchTop, boxWidth, hatchHeight);
            for(int lineX = boxX + 1; lineX < boxRight; lineX += 2)
            {
                graphics.drawLine(lineX, hatchTop, lineX + hatchHeight, hatchTop + hatchHeight);
            }
            int lineLength = boxWidth;
            if(bottomY > lineLength)
                lineLength = bottomY;
            for(int lineY = hatchTop; lineY < bottomY; lineY += 2)
            {
                graphics.drawLine(boxX + 1, lineY, boxX + 1 + lineLength, lineY + lineLength);
            }
            if(selectedIndex > 0)
            {
                if(upHeld)
                {
                    upHeld = false;
                    selectedIndex--;
                }
                drawText(graphics, "{", 0, topY, 0, 20, 1, width - textWidth("{", 0, false));
            }
            int rowY = topY + rowHeight;
            boxX += 4;
            if(selectedIndex > 0 && hasSaved)
            {
                hasSaved = false;
                int pageRows = (bottomY - rowY) / rowHeight;
                selectedIndex -= pageRows;
                if(selectedIndex < 0)
                    selectedIndex = 0;
            }
            int rank;
            for(rank = selectedIndex; rank < 5; rank++)
            {
                String position = Integer.toString(rank + 1) + ".";
                drawText(graphics, position, boxX + 10 - textWidth(position, 0, false), rowY, 0, 16, 0, 0);
                if(markedIndex == rank)
                {
                    if((countdown & 7) < 3)
                        drawText(graphics, getHighScoreName(rank, 0), boxX + 12, rowY, 0, 20, 0, 0);
                } else
                {
                    drawText(graphics, getHighScoreName(rank, 0), boxX + 12, rowY, 0, 16, 0, 0);
                }
                String points = Integer.toString(getHighScore(rank, 0));
                drawText(graphics, points, width - boxX - textWidth(points, 0, false), rowY, 0, 20, 0, 0);
                rowY += rowHeight;
                if(rowY >= bottomY)
                    break;
            }
            if(++rank < 5)
            {
                if(this.downHeld)
                {
                    this.downHeld = false;
                    selectedIndex++;
                }
                drawText(graphics, "}", 0, rowY, 0, 20, 1, width - textWidth("}", 0, false));
            }
        } else if(frameCounter == 11) //name entry
        {
            drawMenuFrame(graphics, 20);
            int minTop = 40;
            int baseTop = 90;
            int margin = 40;
            int letterY = baseTop * height / 208;
            if(letterY < minTop)
                letterY = minTop;
            int letterX = margin << 8;
            int letterStep = (width - (margin << 1) << 8) / 4;
            for(int index = 0; index < 5; index++)
            {
                char letter = nameBuffer.charAt(index);
                int x = letterX >> 8;
                if(index == selectedIndex)
                {
                    drawText(graphics, "{", x - (textWidth("{", 0, false) >> 1), letterY - 8, 0, 16, 0, 0);
                    drawText(graphics, "}", x - (textWidth("}", 0, false) >> 1), letterY + 9, 0, 16, 0, 0);
                    // the selected letter blinks
                    if((countdown & 7) < 3)
                        x = -1;
                }
                if(x != -1)
                {
                    if(letter == ' ')
                    {
                        graphics.setClip(0, 0, width, height);
                        graphics.setColor(0x000000);
                        graphics.fillRect(x - 4, letterY + this.lineHeight - 2, 9, 3);
                        graphics.setColor(0xffff00);
                        graphics.fillRect(x - 4 + 1, letterY + this.lineHeight - 2 + 1, 7, 1);
                    } else
                    {
                        String text = "" + letter;
                        drawText(graphics, text, x - (textWidth(text, 0, true) >> 1), letterY, 0, 0, 0, 0);
                    }
                }
                letterX += letterStep;
            }
        } else if(frameCounter == 9) //settings
        {
            drawMenuFrame(graphics, 14);
            int minTop = 40;
            int bottomMargin = 70;
            int baseTop = 60;
            int spacing = 4;
            int topY = baseTop * height / 208;
            if(topY < minTop)
                topY = minTop;
            int bottomY = height - bottomMargin;
            int itemHeight = (fontHeight + spacing) * height / 208;
            if(itemHeight < fontHeight + 2)
                itemHeight = fontHeight + 2;
            int boxWidth = width - 20;
            int headerHeight = 20;
            int boxTop = 29;
            graphics.setClip(0, boxTop + 1, width, height);
            graphics.setColor(lineColor);
            int boxX = width - boxWidth >> 1;
            graphics.drawRect(boxX, boxTop + headerHeight, boxWidth, bottomY + this.lineHeight + 4 - boxTop - headerHeight);
            graphics.fillRect(boxX, bottomY, boxWidth, this.lineHeight + 4);
            graphics.setColor(0x000000);
            int boxRight = boxX + boxWidth;
            int hatchTop = boxTop + headerHeight + 1;
            int hatchHeight = bottomY - hatchTop;
            graphics.setClip(boxX, hatchTop, boxWidth, hatchHeight);
            for(int lineX = boxX + 1; lineX < boxRight; lineX += 2)
            {
                graphics.drawLine(lineX, hatchTop, lineX + hatchHeight, hatchTop + hatchHeight);
            }
            int lineLength = boxWidth;
            if(bottomY > lineLength)
                lineLength = bottomY;
            for(int lineY = hatchTop; lineY < bottomY; lineY += 2)
            {
                graphics.drawLine(boxX + 1, lineY, boxX + 1 + lineLength, lineY + lineLength);
            }
            int itemY = topY + itemHeight;
            int item = 0;
            int visibleItems = (bottomY - itemY) / itemHeight;
            int focusItem = selectedIndex + (visibleItems >> 1);
            if(focusItem >= 2)
                focusItem = 1;
            for(int y = itemY + focusItem * itemHeight; y >= bottomY; y -= itemHeight)
                item++;
            if(item > selectedIndex)
                item = selectedIndex;
            if(item != 0)
                drawText(graphics, "{", 0, itemY - itemHeight, 0, 4, 1, width - textWidth("{", 0, true));
            for(; item < 2; item++)
            {
                int labelId = 15;
                int valueId = -1;
                if(item == 0)
                {
                    if(!active)
                        valueId = 18;
                    else if(mode == 1)
                        valueId = 16;
                    else
                        valueId = 17;
                }
                if(item == 1)
                {
                    labelId = 87;
                    if(getValue(4) == 0)
                        valueId = 18;
                    else
                        valueId = 88;
                }
                String label = getString(labelId);
                String value = "";
                if(valueId != -1)
                    value = getString(valueId);
                String text = label;
                if(value != "")
                    text = text + " " + value;
                boolean wrapped = false;
                int font = 0;
                // the value goes on its own line when label and value do not fit together
                if(textWidth(text, font, true) > boxWidth - 4)
                {
                    wrapped = true;
                    text = label;
                }
                int style = 0;
                if(item == selectedIndex)
                    style = 4;
                drawText(graphics, text, 0, itemY, font, style, 1, width - textWidth(text, font, true));
                if(wrapped)
                {
                    itemY += itemHeight;
                    drawText(graphics, value, 0, itemY, font, style, 1, width - textWidth(value, font, true));
                }
                itemY += itemHeight;
                if(itemY >= bottomY)
                    break;
            }
            if(++item < 2)
                drawText(graphics, "}", 0, itemY, 0, 4, 1, width - textWidth("}", 0, true));
        } else if(frameCounter != 7)
        {
            if(frameCounter == 13) //race
            {
                scene2.draw(graphics, 0, 0);
                int viewX = scene2.viewX;
                int viewY = scene2.viewY;
                drawScenery(graphics, viewX, viewY);
                if(hasCheckpoints)
                    graphics.drawImage(markerImage, checkpointX[checkpointIndex] - viewX, checkpointY[checkpointIndex] - viewY, Graphics.TOP | Graphics.LEFT);
                for(int car = 0; car < carCount; car++)
                {
                    sortOrder[car] = car;
                    sortedY[car] = posY[car];
                }
                // insertion sort by y position, so that lower cars are drawn last
                int count = carCount;
                for(int start = count - 2; start >= 0; start--)
                {
                    int slot = start;
                    int keyY = sortedY[start];
                    int keyCar = sortOrder[start];
                    for(; slot < count - 1 && keyY > sortedY[slot + 1]; slot++)
                    {
                        sortedY[slot] = sortedY[slot + 1];
                        sortOrder[slot] = sortOrder[slot + 1];
                    }
                    sortedY[slot] = keyY;
                    sortOrder[slot] = keyCar;
                }
                for(int order = 0; order < carCount; order++)
                {
                    int car = sortOrder[order];
                    if(flashTimer[car] >= -1 || (flashTimer[car] & 7) < 4)
                    {
                        int carX = posX[car] >> 8;
                        int carY = (posY[car] - (this.cellEnds[car] * 3 >> 1) >> 8) - animFrame[car];
                        int drawX = carX - viewX;
                        int drawY = carY - viewY;
                        if(sprites[car].flippedX)
                            drawX += 22;
                        sprites[car].draw(graphics, drawX - (cameraOffsetX >> 1), drawY - cameraHeight + 2);
                    }
                }
                if(lap[playerIndex] > 0)
                {
                    int angle = angles[playerIndex] * 360 >> 10;
                    int dirX = sin(angle);
                    int dirY = sin(angle - 90);
                    int centerX = (posX[playerIndex] >> 8) - viewX;
                    int centerY = (posY[playerIndex] >> 8) - viewY;
                    graphics.setColor(0xffff80);
                    graphics.setClip(0, 0, width, height);
                    for(int laser = 0; laser < enemyCount; laser++)
                    {
                        if(laserLength[laser] != -1)
                        {
                            int lengthX = dirX * laserLength[laser] >> 8;
                            int lengthY = dirY * laserLength[laser] >> 8;
                            int offsetX = laserX[laser] - centerX;
                            int offsetY = laserY[laser] - centerY;
                            int rotatedX = dirX * offsetX - dirY * offsetY >> 8;
                            int rotatedY = dirY * offsetX + dirX * offsetY >> 8;
                            int startX = rotatedX + centerX;
                            int startY = rotatedY + centerY;
                            graphics.drawLine(startX, startY, startX + lengthX, startY + lengthY);
                        }
                    }
                }
                if(finished)
                {
                    String message;
                    if(mode2 == 0)
                        message = getString(111);
                    else
                        message = getString(105);
                    drawText(graphics, message, 0, height - fontHeight >> 1, 0, 0, 1, width - textWidth(message, 0, true));
                } else if(countdown < 12)
                {
                    if(countdown < 0)
                    {
                        if(countdown <= -36)
                        {
                            graphics.setClip(0, 0, width, height);
                            graphics.setColor(this.bgColor);
                            int margin = 40;
                            graphics.fillRect(0, margin, width, height - margin * 2);
                            graphics.setColor(outlineColor);
                            graphics.fillRect(0, margin, width, 1);
                            graphics.fillRect(0, height - margin, width, 1);
                            int textY = (height >> 1) - fontHeight;
                            drawStringId(graphics, 49, 0, textY - 2, -1);
                            drawStringId(graphics, 10, 0, textY + 2 + fontHeight, 16);
                            if(mode2 != 0)
                            {
                                int lineY = textY - (20 + textLines.length * (this.lineHeight + 2));
                                for(int line = 0; line < textLines.length; line++)
                                {
                                    drawText(graphics, textLines[line], width - textWidth(textLines[line], 0, false) >> 1, lineY, 0, 20, 0, 0);
                                    lineY += this.lineHeight + 2;
                                }
                            }
                        } else if(-countdown % 12 > 2)
                        {
                            int frame = -countdown / 12;
                            if(++frame < 1)
                                frame = 1;
                            if(frame > 3)
                                frame = 3;
                            int bannerX = width - bannerImage.getWidth() >> 1;
                            int bannerY = height - bannerHeight >> 1;
                            graphics.setClip(bannerX, bannerY, bannerImage.getWidth(), bannerHeight);
                            graphics.drawImage(bannerImage, bannerX, bannerY - frame * bannerHeight, Graphics.TOP | Graphics.LEFT);
                        }
                    } else
                    {
                        graphics.setClip(0, 0, width, height);
                        if((countdown & 3) < 2)
                        {
                            if(engineImage != null)
                                graphics.drawImage(engineImage, width - engineImage.getWidth() >> 1, height - engineImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                            else
                                drawStringId(graphics, 46, 0, height - this.lineHeight >> 1, -1);
                        }
                    }
                } else if(blinkSuppressed)
                {
                    if(barImage != null)
                    {
                        graphics.setClip(0, 0, width, height);
                        int imageY = -barImage.getHeight() + (bonusTimer << 3);
                        int restY = (height >> 1) - barImage.getHeight();
                        if(imageY > restY)
                        {
                            if(imageY < height)
                                graphics.drawImage(barImage, width - barImage.getWidth() >> 1, imageY, Graphics.TOP | Graphics.LEFT);
                            imageY = restY;
                        }
                        graphics.drawImage(barImage, width - barImage.getWidth() >> 1, imageY, Graphics.TOP | Graphics.LEFT);
                    }
                    if((bonusTimer & 7) < 3)
                    {
                        int centerY = height >> 1;
                        if(barImage != null)
                            centerY += 8;
                        String detail = "";
                        String headline = getString(104);
                        if(mode2 == 1 || mode2 == 2)
                        {
                            headline = getString(170);
                            int detailId = 174;
                            if(leftOffset == 3)
                                detailId = 173;
                            if(leftOffset == 2)
                                detailId = 172;
                            if(leftOffset == 1)
                                detailId = 171;
                            detail = getString(detailId);
                        }
                        if(mode2 == 3)
                        {
                            headline = getString(179) + ": " + score;
                            if(getValue(16 + (cupIndex - 1) * 4) == score)
                                detail = getString(178);
                        }
                        if(mode2 == 2 && clockHours == 0 && clockMinutes == 0 && clockTicks == 0)
                        {
                            headline = getString(176);
                            detail = getString(177);
                        }
                        drawText(graphics, headline, 0, centerY - (fontHeight >> 1) - 2, 0, 0, 1, width - textWidth(headline, 0, true));
                        if(detail != "")
                            drawText(graphics, detail, 0, centerY + (fontHeight >> 1) + 2, 0, 0, 1, width - textWidth(detail, 0, true));
                    }
                } else if(finishTimer > 0)
                {
                    int centerY = height >> 1;
                    if(gaugeMeters[playerIndex] == coinCount)
                    {
                        String text = getString(84);
                        drawText(graphics, text, 0, centerY - (fontHeight >> 1), 0, 0, 1, width - textWidth(text, 0, true));
                    } else
                    {
                        String text = getString(100) + " " + Integer.toString(gaugeMeters[playerIndex] - 1);
                        drawText(graphics, text, 0, centerY - 2 - fontHeight, 0, 0, 1, width - textWidth(text, 0, true));
                        String prompt = getString(82);
                        drawText(graphics, prompt, 0, centerY + 2, 0, 0, 1, width - textWidth(prompt, 0, true));
                    }
                } else if(isHighlighted[playerIndex] && (countdown & 7) < 3)
                {
                    drawStringId(graphics, 33, 0, height - this.lineHeight >> 1, 4);
                }
                drawHud(graphics);
            } else if(frameCounter == 19)
            {
                drawMenuFrame(graphics, 21);
                if(paused)
                {
                    int minTop = 45;
                    int bottomMargin = 20;
                    int baseTop = 65;
                    int spacing = 6;
                    int topY = baseTop * height / 208;
                    if(topY < minTop)
                        topY = minTop;
                    int bottomY = height - bottomMargin;
                    int itemHeight = (fontHeight + spacing) * height / 208;
                    if(itemHeight < fontHeight + 2)
                        itemHeight = fontHeight + 2;
                    int itemY = topY + itemHeight;
                    int item = 0;
                    int visibleItems = (bottomY - itemY) / itemHeight;
                    int focusItem = pauseTimer + (visibleItems >> 1);
                    if(focusItem >= 3)
                        focusItem = 2;
                    for(int y = itemY + focusItem * itemHeight; y >= bottomY; y -= itemHeight)
                        item++;
                    if(item > pauseTimer)
                        item = pauseTimer;
                    if(item != 0)
                        drawText(graphics, "{", 0, itemY - itemHeight, 0, 4, 1, width - textWidth("{", 0, true));
                    for(; item < 3; item++)
                    {
                        int textId = 28;
                        if(item == 1)
                            textId = 29;
                        if(item == 2)
                            textId = 30;
                        String label = getString(textId);
                        int font = 0;
                        boolean fits = true;
                        int offsetY = 0;
                        if(textWidth(label, font, true) > width - 4)
                        {
                            fits = false;
                            offsetY = 1;
                        }
                        int style = 0;
                        if(item == pauseTimer)
                        {
                            style = 4;
                            graphics.setClip(0, 0, width, height);
                            int base = highlightBase;
                            int pulse = sin(countdown << 4) >> 3;
                            pulse += 32;
                            graphics.setColor(base + pulse + (pulse << 8) + (pulse << 16));
                            graphics.fillRect(0, itemY - 1, width, fontHeight + 2);
                        }
                        if(fits)
                        {
                            drawText(graphics, label, 0, itemY + offsetY, font, style, 1, width - textWidth(label, font, fits));
                        } else
                        {
                            style += 16;
                            drawText(graphics, label, 0, itemY + offsetY, font, style, 1, width - textWidth(label, font, fits));
                        }
                        itemY += itemHeight;
                        if(itemY >= bottomY)
                            break;
                    }
                    if(++item < 3)
                        drawText(graphics, "}", 0, itemY, 0, 4, 1, width - textWidth("}", 0, true));
                } else
                {
                    int textY = 30 + this.lineHeight + 2;
                    int rowHeight = this.lineHeight + 3;
                    int lastLine = textLines.length;
                    int textHeight = lastLine * rowHeight - 3;
                    int areaHeight = height - (textY << 1) + 14;
                    int line;
                    if(textHeight > areaHeight)
                    {
                        if(upHeld)
                        {
                            selectedIndex--;
                            if(selectedIndex < 0)
                                selectedIndex = 0;
                        }
                        int visibleLines = areaHeight / rowHeight;
                        if(this.downHeld)
                        {
                            selectedIndex++;
                            if(selectedIndex >= textLines.length - visibleLines)
                                selectedIndex = textLines.length - visibleLines;
                        }
                        lastLine = visibleLines + selectedIndex;
                        line = selectedIndex;
                    } else
                    {
                        line = 0;
                        textY = height - textHeight >> 1;
                    }
                    if(selectedIndex > 0)
                        drawText(graphics, "{", 0, textY - this.lineHeight - 1, 0, 16, 1, width - textWidth("{", 0, false));
                    for(; line < lastLine; line++)
                    {
                        drawText(graphics, textLines[line], 0, textY, 0, 16, 1, width - textWidth(textLines[line], 0, false));
                        textY += rowHeight;
                    }
                    if(line != textLines.length)
                        drawText(graphics, "}", 0, textY, 0, 16, 1, width - textWidth("}", 0, false));
                }
            } else if(frameCounter == 18)
            {
                drawMenuFrame(graphics, 31);
                int textY = 30 + this.lineHeight + 2;
                int rowHeight = this.lineHeight + 3;
                int lastLine = textLines.length;
                int textHeight = lastLine * rowHeight - 3;
                int areaHeight = height - (textY << 1) + 14;
                int line;
                if(textHeight > areaHeight)
                {
                    if(upHeld)
                    {
                        selectedIndex--;
                        if(selectedIndex < 0)
                            selectedIndex = 0;
                    }
                    int visibleLines = areaHeight / rowHeight;
                    if(this.downHeld)
                    {
                        selectedIndex++;
                        if(selectedIndex >= textLines.length - visibleLines)
                            selectedIndex = textLines.length - visibleLines;
                    }
                    lastLine = visibleLines + selectedIndex;
                    line = selectedIndex;
                } else
                {
                    line = 0;
                    textY = height - textHeight >> 1;
                }
                if(selectedIndex > 0)
                    drawText(graphics, "{", 0, textY - this.lineHeight - 1, 0, 16, 1, width - textWidth("{", 0, false));
                for(; line < lastLine; line++)
                {
                    drawText(graphics, textLines[line], 0, textY, 0, 16, 1, width - textWidth(textLines[line], 0, false));
                    textY += rowHeight;
                }
                if(line != textLines.length)
                    drawText(graphics, "}", 0, textY, 0, 16, 1, width - textWidth("}", 0, false));
            } else if(frameCounter == 20 || frameCounter == 23 || frameCounter == 24)
            {
                if(frameCounter != 23 && frameCounter != 24)
                    drawMenuFrame(graphics, 23);
                else
                    drawMenuFrame(graphics, 27);
                int textY = 30 + this.lineHeight + 2;
                int rowHeight = this.lineHeight + 3;
                int lastLine = textLines.length;
                int textHeight = lastLine * rowHeight - 3;
                int areaHeight = height - (textY << 1) + 14;
                int line;
                if(textHeight > areaHeight)
                {
                    if(upHeld)
                    {
                        selectedIndex--;
                        if(selectedIndex < 0)
                            selectedIndex = 0;
                    }
                    int visibleLines = areaHeight / rowHeight;
                    if(this.downHeld)
                    {
                        selectedIndex++;
                        if(selectedIndex >= textLines.length - visibleLines)
                            selectedIndex = textLines.length - visibleLines;
                    }
                    lastLine = visibleLines + selectedIndex;
                    line = selectedIndex;
                } else
                {
                    line = 0;
                    textY = height - textHeight >> 1;
                }
                if(selectedIndex > 0)
                    drawText(graphics, "{", 0, textY - this.lineHeight - 1, 0, 16, 1, width - textWidth("{", 0, false));
                for(; line < lastLine; line++)
                {
                    drawText(graphics, textLines[line], 0, textY, 0, 16, 1, width - textWidth(textLines[line], 0, false));
                    textY += rowHeight;
                }
                if(line != textLines.length)
                    drawText(graphics, "}", 0, textY, 0, 16, 1, width - textWidth("}", 0, false));
            }
        }
        if(hasBottomBar)
        {
            graphics.setClip(0, 0, width, height);
            graphics.setColor(backColor);
            graphics.fillRect(0, height - bottomBarHeight, width, bottomBarHeight);
            graphics.setColor(lineColor);
            graphics.fillRect(0, height - bottomBarHeight - 1, width, 1);
            if(hintCenter == "")
            {
                int hintX = 5;
                int hintY = height - this.lineHeight - 3;
                int font = 0;
                if(hintLeft != "")
                    drawText(graphics, hintLeft, hintX, hintY, font, 16, 0, 0);
                if(hintRight != "")
                    drawText(graphics, hintRight, -hintX, hintY, font, 16, 2, width - textWidth(hintRight, font, false));
            } else
            {
                int hintY = height - this.lineHeight - 3;
                int font = 0;
                int centerWidth = textWidth(hintCenter, font, false);
                drawText(graphics, hintCenter, width - centerWidth >> 1, hintY, font, 16, 0, 0);
            }
        }
    }
}
