import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Gerencia uma instância de um tile animado
 */
final class TileAnimator implements Runnable {

	// posição do tile animado na tela
	int posX, posY;
	
	// sequência de animação sendo reproduzida
	int sequenceId;
	
	// índice do frame sendo utilizado
	int frameIndex;
	
	// sprite sheet sendo utilizada
	SpriteSheet sheet;
	
	/**
	 * Multiplicador da duração dos frames de animação.
	 */
	private static int ticksScale = 62;
	
	private static final int VERSION = 2;
	
	private static boolean enabled = false;
	
	/**
	 * Indica se o sistema de animação de layers foi inicializado com sucesso através
	 * de {@link #init(int, int, int, int)}.
	 */
	private static boolean initialized = false;
	
	// número máximo de layers possíveis. pode ser ajustado para menos para economizar memória.
	private static int layerCount = 5;
	
	private static int markedLayer = -1;
	private static int markedFrame = -1;
	private static int markCount = 0;
	
	// dimensões totais do buffer de tiles animados
	private static int[] tileDims;
	
	/**
	 * Informações sobre as layers carregadas.<br>
	 * Posições 0 e 1: devem valer 1 para que a layer seja desenhada<br>
	 * Posição 2: número de colunas do nível<br>
	 * Posição 3: número de linhas do nível<br>
	 * Posição 4: largura do nível em pixels<br>
	 * Posição 5: altura do nível em pixels<br>
	 * Posição 6: largura do buffer de renderização (multiplo da largura do tile)<br>
	 * Posição 7: altura do buffer de renderização (multiplo da altura do tile)<br>
	 * Posição 8: primeira coluna presente no buffer<br>
	 * Posição 9: primeira linha presente no buffer<br>
	 * Posição 10: última coluna presente no buffer<br>
	 * Posição 11: última linha presente no buffer<br>
	 * Posição 12: posição x com scroll da layer<br>
	 * Posição 13: posição y com scroll da layer<br>
	 * Posição 14: flags
	 *  0: repetição horizontal<br>
	 *  1: repetição vertical<br>
	 *  2: layer com buffer de imagem<br>
	 *  3: coordenada vertical invertida<br>
	 *  4: limite horizontal<br>
	 *  5: limite vertical<br>
	 */
	static int[][] layerInfo;
	
	// array de layers contendo os IDs e atributos dos tiles de cada célula da grade
	private static byte[][][] layerData;
	
	// imagem utilizada para o buffer de animação dinâmica
	private static Image[][] layerImages;
	
	// graphics da imagem utilizada para o buffer de animação dinâmica
	private static Graphics[][] layerGraphics;
	
	/**
	 * Sprite sheets associadas a cada layer, através de {@link #loadLayer(int, byte[], byte[], byte[], SpriteSheet, int, int, int, int)}
	 */
	private static SpriteSheet[] layerSheets;
	
	int mainIndex;
	final int getMainIndex() { return this.mainIndex; }
	
	int effectAlpha;
	
	// ticks de animação acumulados
	private int reserved, elapsed;
	
	// número de repetições restantes da sequência de animação que está sendo reproduzida
	private int repeatsLeft;
	
	// indicador de animação finalizada
	private boolean finished;
	
	/**
	 * Inicializa variáveis ao construir um novo animador de tiles.
	 */
	TileAnimator() {
		this.posX = 0;
		this.posY = 0;
		this.sequenceId = -1;
		this.frameIndex = 0;
		this.sheet = null;
		reserved = 0;
		elapsed = 0;
		this.repeatsLeft = 1;
		finished = true;
		mainIndex = -1;
		effectAlpha = -1;
	}
	
	final void setSheet(SpriteSheet newSheet) {
		this.sheet = newSheet;
		startSequence(-1, -1);
	}
	
	final void setSequence(int sequence, int repeats, boolean restart) {
		if (restart) { startSequence(-1, 1); }
		startSequence(sequence, repeats);
	}
	
	final void startSequence(int sequence, int repeats) {
		// A running sequence is not restarted when asked for the same id again; setSequence passes
		// restart to force this by going through -1 first.
		if (finished || (this.sequenceId != sequence)) {
			this.sequenceId = sequence;
			int frame = 0;
			if (this.sequenceId >= 0) {
				int frameCount = this.getFrameCount();
				while(frame > frameCount) {
					frame -= frameCount;
				}
				
				this.frameIndex = frame;
				elapsed = 0;
			}
			
			// Repeats of 1 leaves repeatsLeft at 0, so the sequence plays once; repeats of 0 gives
			// -1, which loops forever.
			this.repeatsLeft = repeats - 1;
			finished = false;
		}
	}
	
	final int getFrameCount() {
		if(this.sequenceId >= 0) {
			return this.sheet.getFrameCount(this.sequenceId);
 		}
		return -1;
	}
	
	private int getFrameDuration() {
		if(this.sequenceId >= 0) {
			return this.sheet.getDuration(this.sequenceId, this.frameIndex)
					* ticksScale;
		}
		return 0;
	}
	
	final boolean isFinished() {			
		if(this.sequenceId < 0) {
			return true;
		}
		
		// An endlessly looping sequence never reports finished.
		if(this.repeatsLeft < 0) {
			return false;
		}
		
		return finished;
	}
	
	final void draw() {
		if(this.sequenceId < 0) {
			return;
		}
		
		// mainIndex takes slot 11 and can also carry effectAlpha; effectAlpha alone uses slot 10.
		if(this.mainIndex != -1) {
			GameEngine.beginEffect(11, false);
			GameEngine.effectParams[11][1] = this.mainIndex;
			if(this.effectAlpha != -1) {		
				GameEngine.effectParams[11][2] = this.effectAlpha;
			}
		} else if(this.effectAlpha != -1) {
			GameEngine.beginEffect(10,  false);
			GameEngine.effectParams[10][1] = this.effectAlpha;
		}
		
		this.sheet.drawFrame(GameEngine.graphics, this.sequenceId, this.frameIndex, this.posX, this.posY,
				0, 0, 0);
		// Clears the draw flag bits set for this frame so later draws are not affected.
		GameEngine.drawFlags &= 0xffffF21f;
	}
	
	/**
	 * Avança a animação.
	 * @param ticks ticks de animação a acrescentar
	 */
	final void advance(int ticks) {
		if(!finished && sequenceId >= 0) {
			
			int frameTicks = getFrameDuration();
			
			//=========================================================
			// enquanto os tiques de animação atuais forem superiores que a duração
			// do frame atual, avança para o próximo, subtraindo a duração dos ticks
			// restantes.
			for(; elapsed >= frameTicks;) {
				elapsed -= frameTicks;
				
				if(frameIndex < this.sheet.getFrameCount(sequenceId) - 1) {
					frameIndex++;
				} else {
					// se não há mais repetições
					if(repeatsLeft == 0) {
						finished = true;
						break;
					}
					
					// se houver um número válido de repetições
					if(repeatsLeft > 0) {
						repeatsLeft--;
					}
					
					// volta ao primeiro frame da sequência de animação
					frameIndex = 0;
				}
				
				// atualiza a duração do frame atual
				frameTicks = getFrameDuration();
			}
			
			// aumenta os ticks de animação
			elapsed += ticks;
		}
	}
	
	public final void run() {}
	
	static void clearCache() {
	}
	
	/**
	 * Must run before loadLayer, allocArrays and drawLayer, which do nothing until initialized is
	 * set. Tiles are fixed at 12 by 12 pixels.
	 */
	static void init(int screenWidth, int screenHeight, int bufferWidth, int bufferHeight) {
		tileDims = new int[8];
		layerInfo = new int[layerCount][15];
		layerData = new byte[layerCount][2][];
		layerImages = new Image[layerCount][1];
		layerGraphics = new Graphics[layerCount][1];
		layerSheets = new SpriteSheet[layerCount];
		tileDims[0] = screenWidth;
		tileDims[1] = screenHeight;
		tileDims[2] = 12;
		tileDims[4] = 0;
		tileDims[5] = 12;
		tileDims[7] = 0;
		initialized = true;
	}
	
	private static final boolean hasFlag(int layer, int flag) {
		return (layerInfo[layer][14] & flag) != 0;
	}
	
	private static final void setFlag(int layer, int flag, boolean value) {
		if(value) {
			layerInfo[layer][14] |= flag;
		} else {
			layerInfo[layer][14] &= ~flag;
		}
	}
	static void loadLayer(int layer, byte[] header, byte[] tileIds, byte[] tileAttrs,
			SpriteSheet layerSheet, int bufferLayer, int unused1, int unused2, int unused3) {
		if (!initialized) {
			return;
		} 
		else {
			allocArrays(layer, false);
			layerData[layer][0] = tileIds;
			layerData[layer][1] = tileAttrs;
			layerInfo[layer][2] = GameEngine.readShort(header, 0);
			layerInfo[layer][3] = GameEngine.readShort(header, 2);
			// Pixel size of the level; for example 40 columns times 12 gives 480.
			layerInfo[layer][4] = (layerInfo[layer][2]) * (tileDims[2]);
			layerInfo[layer][5] = (layerInfo[layer][3]) * (tileDims[5]);
			layerSheets[layer] = layerSheet;
			
			// A negative bufferLayer leaves flag 4 off, so the layer is drawn tile by tile on
			// every frame.
			if(bufferLayer > -1)
				try {
					// Buffer size is the screen size rounded up to whole tiles plus one extra
					// tile; a 176 wide screen gives 168 + 12 * 2 = 192.
					int remainder = tileDims[0] % (tileDims[2]);
					layerInfo[layer][6] = tileDims[0] - remainder
							+ (tileDims[2] * (1 + (remainder != 0 ? 1 : 0)));
					remainder = tileDims[1] % tileDims[5];
					layerInfo[layer][7] = tileDims[1] - remainder
							+ (tileDims[5] * (1 + (remainder != 0 ? 1 : 0)));
					// The image is only recreated when the size changed. Any other bufferLayer
					// shares that layer's image and graphics, so the two layers overwrite each
					// other's tiles.
					if (bufferLayer == layer) {
						if (layerImages[layer][0] == null || layerImages[layer][0]
								.getWidth() != layerInfo[layer][6]
								|| layerImages[layer][0].getHeight()
										!= layerInfo[layer][7]) {
							layerImages[layer][0] = Image.createImage(layerInfo[layer][6],
									layerInfo[layer][7]);
							layerGraphics[layer][0] = layerImages[layer][0]
									.getGraphics();
						}
					} else {
						layerImages[layer][0] = layerImages[bufferLayer][0];
						layerGraphics[layer][0] = layerGraphics[bufferLayer][0];
					}

					setFlag(layer, 4, true);
				}
				catch (Exception e) {
				}
			
			// -1 marks the buffer as empty, so the next draw repaints every visible row.
			layerInfo[layer][8] = -1;
			layerInfo[layer][9] = -1;
			layerInfo[layer][10] = -1;
			layerInfo[layer][11] = -1;
			layerInfo[layer][0] = 1;
			layerInfo[layer][1] = 1;
			layerInfo[layer][12] = 0;
			layerInfo[layer][13] = 0;
			// Defaults: no wrapping and no inverted y, with horizontal and vertical limits on.
			setFlag(layer, 1, false);
			setFlag(layer, 16, true);
			setFlag(layer, 2, false);
			setFlag(layer, 32, true);
			setFlag(layer, 8, false);
		}
	}
	static void allocLayer(int layer) {
		TileAnimator.allocArrays(layer, true);
	}
	
	/**
	 * Replaces the layer's info row, so flags and scroll are cleared. Images are dropped only when
	 * resetImages is true, so loadLayer keeps a buffer it can reuse.
	 */
	private static void allocArrays(int layer, boolean resetImages) {
		if (!initialized) {
			return;
		} else {
			TileAnimator.layerInfo[layer] = new int[15];
			if (resetImages) {
				TileAnimator.layerImages[layer] = new Image[1];
				TileAnimator.layerGraphics[layer] = new Graphics[1];
			}
			TileAnimator.layerData[layer] = new byte[2][];
			TileAnimator.layerSheets[layer] = null;
		}
	}
	
	static void drawLayers(Graphics g, int layer) {
		TileAnimator.drawLayer(g, 0, 0, layer);
	}
	
	/**
	 * Desenha layers.
	 * @param g canvas para onde as layers serão desenhadas. caso seja definido
	 * como null, apenas atualiza o buffer interno de tiles ({@link layerImages layerImages[layer][0]}).
	 * @param layer layer sendo desenhada. o valor -1 exerce efeito sobre
	 * todas as layers.
	 */
	private static void drawLayer(Graphics g, int offsetX, int offsetY, int layer) {
		if (!initialized) {
			return;
		}
		
		int viewWidth = tileDims[0];
		int viewHeight = tileDims[1];
		
		if (layer == -1) {
			int index = 0;
			while(index < layerCount) {
				drawLayer(g, offsetX, offsetY, index);
				++index;
			}
		} else {
			int[] info = TileAnimator.layerInfo[layer];
			if(info[0] == 1 && info[1] == 1) {			
				int scrollX = info[12];
				int scrollY = info[13];

				if(hasFlag(layer, 4)) {
					// layer com buffer de imagem
					int clipX = 0;
					int clipY = 0;
					int clipW = 0;
					int clipH = 0;

					if(g != null) {
						clipX = g.getClipX();
						clipY = g.getClipY();
						clipW = g.getClipWidth();
						clipH = g.getClipHeight();
					}

					// posição ajustada para arredondar a divisão de valores negativos
					int adjustedX = scrollX;
					int adjustedY = scrollY;

					if(scrollX < 0) {
						adjustedX = scrollX - tileDims[2];
					}

					if(scrollY < 0) {
						adjustedY = scrollY - tileDims[5];
					}

					int firstCol = adjustedX / tileDims[2];
					int firstRow = adjustedY / tileDims[5];
					int lastCol = firstCol + info[6] / tileDims[2] - 1;
					int lastRow = firstRow + info[7] / tileDims[5] - 1;
					int rowFrom = 0;
					int rowTo = 0;
					// Only rows entering view since the last draw are repainted. If the old range
					// lies entirely outside the new one, all rows are redrawn.
					if(info[9] != firstRow || info[11] != lastRow) {
						if(info[9] >= firstRow && info[11] >= lastRow) {
							if(info[9] > lastRow) {
								rowFrom = firstRow;
								rowTo = lastRow;
							} else {
								rowFrom = firstRow;
								rowTo = info[9] - 1;
							}
						} else if(info[11] < firstRow) {
							rowFrom = firstRow;
							rowTo = lastRow;
						} else {
							rowFrom = info[11] + 1;
							rowTo = lastRow;
						}
					}

					if(info[8] != firstCol || info[10] != lastCol) {
						int colFrom;
						int colTo;
						if(info[8] >= firstCol && info[10] >= lastCol) {
							if(info[8] > lastCol) {
								colFrom = firstCol;
								colTo = lastCol;
							} else {
								colFrom = firstCol;
								colTo = info[8] - 1;
							}
						} else if(info[10] < firstCol) {
							colFrom = firstCol;
							colTo = lastCol;
						} else {
							colFrom = info[10] + 1;
							colTo = lastCol;
						}

						// Rows already repainted by the row pass are taken out of the column pass
						// so they are not drawn twice.
						int rowCount = lastRow - firstRow;
						int rowStart = firstRow;
						if(info[9] != firstRow || info[11] != lastRow) {
							if(info[9] >= firstRow && info[11] >= lastRow) {
								rowCount -= rowTo - rowFrom + 1;
								rowStart += rowTo - rowFrom + 1;
							} else {
								rowCount -= rowTo - rowFrom + 1;
							}
						}

						if(rowCount >= 0) {
							TileAnimator.drawTiles(TileAnimator.layerGraphics[layer][0], layer, colFrom, rowStart, colTo - colFrom, rowCount, 0, 0);
						}

						// The recorded buffer range is updated only after drawing, so it always
						// matches the buffer contents.
						info[8] = firstCol;
						info[10] = lastCol;
					}

					if(info[9] != firstRow || info[11] != lastRow) {
						TileAnimator.drawTiles(TileAnimator.layerGraphics[layer][0], layer, firstCol, rowFrom, lastCol - firstCol, rowTo - rowFrom, 0, 0);
						info[9] = firstRow;
						info[11] = lastRow;
					}

					if(g != null) {
						boolean clamped = false;
						// This tests bits 1 and 16, so scroll is wrapped only when horizontal wrap
						// is on and the horizontal limit is off. Otherwise it is clamped to the
						// level, and the overflow moves the draw offset.
						if(!hasFlag(layer, 17)) {
							if(scrollX < 0) {
								offsetX -= scrollX;
								scrollX = 0;
								clamped = true;
							} else if(scrollX > info[4] - viewWidth) {
								offsetX -= scrollX - (info[4] - viewWidth);
								scrollX = info[4] - viewWidth;
								clamped = true;
							}
						} else {
							// Makes scroll non-negative so the modulo below stays within the
							// buffer.
							while(scrollX < 0) {
								scrollX += info[6];
							}
						}

						if(!hasFlag(layer, 34)) {
							if(scrollY < 0) {
								offsetY -= scrollY;
								scrollY = 0;
								clamped = true;
							} else if(scrollY > info[5] - viewHeight) {
								offsetY -= scrollY - (info[5] - viewHeight);
								scrollY = info[5] - viewHeight;
								clamped = true;
							}
						} else {
							while(scrollY < 0) {
								scrollY += info[7];
							}
						}

						// The buffer is circular, so the view can cross its edge in x, y or both,
						// and is then copied as 2 or 4 pieces. Each piece narrows the clip, so the
						// clip is restored before each one.
						int srcX = scrollX % info[6];
						int srcY = scrollY % info[7];
						int endX = (scrollX + viewWidth) % info[6];
						int endY = (scrollY + viewHeight) % info[7];
						g.setClip(clipX, clipY, clipW, clipH);
						if(endX > srcX) {
							if(endY > srcY) {
								TileAnimator.drawClipped(g, layer, srcX, srcY, viewWidth, viewHeight, offsetX + 0, offsetY + 0, clamped);
							} else {
								TileAnimator.drawClipped(g, layer, srcX, srcY, viewWidth, viewHeight - endY, offsetX + 0, offsetY + 0, clamped);
								g.setClip(clipX, clipY, clipW, clipH);
								TileAnimator.drawClipped(g, layer, srcX, 0, viewWidth, endY, offsetX + 0, viewHeight - endY + offsetY, clamped);
							}
						} else if(endY > srcY) {
							TileAnimator.drawClipped(g, layer, srcX, srcY, viewWidth - endX, viewHeight, offsetX + 0, offsetY + 0, clamped);
							g.setClip(clipX, clipY, clipW, clipH);
							TileAnimator.drawClipped(g, layer, 0, srcY, endX, viewHeight, viewWidth - endX + offsetX, offsetY + 0, clamped);
						} else {
							TileAnimator.drawClipped(g, layer, srcX, srcY, viewWidth - endX, viewHeight - endY, offsetX + 0, offsetY + 0, clamped);
							g.setClip(clipX, clipY, clipW, clipH);
							TileAnimator.drawClipped(g, layer, srcX, 0, viewWidth - endX, endY, offsetX + 0, viewHeight - endY + offsetY, clamped);
							g.setClip(clipX, clipY, clipW, clipH);
							TileAnimator.drawClipped(g, layer, 0, srcY, endX, viewHeight - endY, viewWidth - endX + offsetX, offsetY + 0, clamped);
							g.setClip(clipX, clipY, clipW, clipH);
							TileAnimator.drawClipped(g, layer, 0, 0, endX, endY, viewWidth - endX + offsetX, viewHeight - endY + offsetY, clamped);
						}

						g.setClip(clipX, clipY, clipW, clipH);
					}

					return;
				}

				// se não tem buffer (tem de ser desenhado ao vivo)
				int adjustedX = scrollX;
				int adjustedY = scrollY;
				if(scrollX < 0) {
					adjustedX = scrollX - tileDims[2];
				}

				if(scrollY < 0) {
					adjustedY = scrollY - tileDims[5];
				}

				int startCol = adjustedX / tileDims[2];
				int startRow = adjustedY / tileDims[5];

				// Column count is rounded up so a partial column at the right edge is also drawn.
				int colCount = viewWidth / tileDims[2];
				if(colCount * tileDims[2] < viewWidth) {
					colCount = colCount + 1;
				}

				int rowCount = viewHeight / tileDims[5];
				if(rowCount * tileDims[5] < viewHeight) {
					rowCount = rowCount + 1;
				}

				TileAnimator.drawTiles(g, layer, startCol, startRow, colCount, rowCount, offsetX + startCol * (tileDims[2]) - scrollX, offsetY + startRow * (tileDims[5]) - scrollY);
			}
		}
	}

	
	private static void drawClipped(Graphics g, int layer, int srcX, int srcY, int width, int height, int destX, int destY, boolean clampToScreen) {
		if(!clampToScreen) {
			g.clipRect(destX, destY, width, height);
			g.drawImage(TileAnimator.layerImages[layer][0], destX - srcX, destY - srcY, 0);
			return;
		}
		
		// A piece lying wholly off screen is skipped; the remaining ones are clipped to the screen
		// too.
		if(destX > GameEngine.screenWidth || destY > GameEngine.screenHeight || destX + width < 0 || destY + height < 0) {
			return;
		}
		
		g.clipRect(destX, destY, width, height);
		g.clipRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		g.drawImage(TileAnimator.layerImages[layer][0], destX - srcX, destY - srcY, 0);
	}

	private static void drawTiles(Graphics g, int layerIndex, int col, int row, int cellsW,
			int cellsH, int destX, int destY) {
		boolean buffered = hasFlag(layerIndex, 4);
		boolean wrapX = hasFlag(layerIndex, 1);
		boolean wrapY = hasFlag(layerIndex, 2);
		
		int cols = TileAnimator.layerInfo[layerIndex][2];
		int rows = TileAnimator.layerInfo[layerIndex][3];
		
		byte[] tileIds = TileAnimator.layerData[layerIndex][0];
		byte[] tileAttrs = TileAnimator.layerData[layerIndex][1];
		
		int tileW = tileDims[2];
		int tileH = tileDims[5];

		// clipping
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		int x;
		int y;

		if(buffered) {
			// no buffer, as posições são circulares dentro das dimensões do buffer

			// posiçao em x
			x = col * (tileDims[2]) % (TileAnimator.layerInfo[layerIndex][6]) + destX;

			// posiçao em y
			y = row * (tileDims[5]) % (TileAnimator.layerInfo[layerIndex][7]) + destY;

			if(x < 0) {
				x += TileAnimator.layerInfo[layerIndex][6];
			}

			if(y < 0) {
				y += TileAnimator.layerInfo[layerIndex][7];
			}
		}
		else {
			x = destX;
			y = destY;
		}

		// aqui ele testa se o tile de inicio não está fora dos limites do layer
		if(wrapX) {
			while(col < 0) {
				col += cols;
			}

			while(col >= cols) {
				col -= cols;
			}
		}
		else if(hasFlag(layerIndex, 16) == false) {
			if(col < 0) {
				x -= col * tileW;
				cellsW += col;
				col = 0;

				if(buffered && x >= TileAnimator.layerInfo[layerIndex][6]) {
					x = 0;
				}
			}

			if(col + cellsW >= cols) {
				cellsW = cols - col - 1;
			}

			if(cellsW < 0) {
				return;
			}
		}

		if(wrapY) {
			while(row < 0) {
				row += rows;
			}

			while(row >= rows) {
				row -= rows;
			}
		}
		else {
			if(hasFlag(layerIndex, 32) == false) {
				if(row < 0) {
					y -= row * tileH;
					cellsH += row;
					row = 0;

					if(buffered && y >= TileAnimator.layerInfo[layerIndex][7]) {
						y = 0;
					}
				}

				if(row + cellsH >= rows) {
					cellsH = rows - row - 1;
				}

				if(cellsH < 0) {
					return;
				}
			}
		}

		// Counts are inclusive: cellsW of 0 draws one column, which is why callers pass last minus
		// first.
		while(cellsH-- >= 0) {
			int cellX = x;
			int remaining = cellsW;
			int currentCol = col;

			while(remaining-- >= 0) {
				int cell = currentCol + row * cols;
				int tileId;
				// 0xFFFF indica célula vazia
				if((cell << 1) < tileIds.length
						&& (tileId = GameEngine.readShort(tileIds, cell << 1) & 0xFFFF) != 0xFFFF) {
					int attr;
					if(tileAttrs == null) {
						attr = 0;
					}
					else {
						attr = tileAttrs[cell] & 255;
					}

					g.clipRect(cellX, y, tileW, tileH);

					if(TileAnimator.layerSheets[layerIndex].getKind() == 0) {
						TileAnimator.layerSheets[layerIndex].drawTile(g, tileId, cellX, y, attr);
					}
					else {
						int drawX = cellX;
						int drawY = y;

						// For the other sheet kind, attr bit 1 moves the anchor to the right edge
						// and bit 2 to the bottom edge, which keeps flipped tiles inside the cell.
						if((attr & 1) != 0) {
							drawX = cellX + tileW;
						}

						if((attr & 2) != 0) {
							drawY = y + tileH;
						}

						TileAnimator.layerSheets[layerIndex].drawTile(g, tileId, drawX, drawY, attr, 0, 0);
					}

					g.setClip(clipX, clipY, clipW, clipH);
				}

				if(++currentCol >= cols) {
					if(!wrapX) {
						break;
					}
					currentCol = 0;
				}

				cellX += tileW;

				if(buffered && cellX >= TileAnimator.layerInfo[layerIndex][6]) {
					cellX = 0;
				}
			}

			if(++row >= rows) {
				if(!wrapY) {
					return;
				}
				row = 0;
			}

			y += tileH;
			if(buffered && y >= TileAnimator.layerInfo[layerIndex][7]) {
				y = 0;
			}
		}
	}
	
	/**
	 * Retorna o "y" invertido na vertical (caso flag 8 esteja ativo).
	 * @param layer layer desejada
	 * @param y coordenada vertical
	 * @return coordenada convertida
	 */
	private static final int flipCoordinate(int layer, int y) {
		int result;
		
		if(hasFlag(layer, 8)) {
			// With flag 8, y is measured from the level bottom; a 480 level on a 208 screen maps y
			// 0 to 272.
			result = (TileAnimator.layerInfo[layer][5] - (tileDims[1])) - y;
		}
		else {
			result = y;
		}
		
		return result;
	}
	
	// define a posição de scroll da layer
	static final void setLayerScroll(int layerIndex, int scrollX, int scrollY) {
		layerInfo[layerIndex][12] = scrollX;
		layerInfo[layerIndex][13] = flipCoordinate(layerIndex, scrollY);
		
		if(hasFlag(layerIndex, 16)) {
			if(layerInfo[layerIndex][12] < 0) {
				layerInfo[layerIndex][12] = 0;
			}
			else if(layerInfo[layerIndex][12] + tileDims[0] > layerInfo[layerIndex][4]) {
				layerInfo[layerIndex][12] = layerInfo[layerIndex][4] - tileDims[0];
			}
		}
		
		if(hasFlag(layerIndex, 32)) {
			if(layerInfo[layerIndex][13] < 0) {
				// This return skips only the upper y clamp, which an in-range value would not hit
				// anyway.
				layerInfo[layerIndex][13] = 0;
				return;
			}
			else if(layerInfo[layerIndex][13] + tileDims[1] > layerInfo[layerIndex][5]) {
				layerInfo[layerIndex][13] = layerInfo[layerIndex][5] - tileDims[1];
			}
		}
	}
	
	/**
	 * Retorna o "y" da layer, invertido ou não de acordo com a flag bit 3
	 * @param layer layer desejada. caso esteja fora dos limites definidos em layerInfo
	 * será gerada uma <code>ArrayIndexOutOfBoundsException</code>.
	 */
	static final int getScrollY(int layer) {
		if (hasFlag(layer, 8))
			return layerInfo[layer][5] - tileDims[1] - layerInfo[layer][13];
			
			return layerInfo[layer][13];
	}
	
	/** With flag 8 rows count from the level bottom: row 0 is the last row of the data. */
	private static int flipRow(int layer, int row) {
		return hasFlag(layer, 8) ? layerInfo[layer][3] - 1 - row : row;
	}

	static final int getTileId(int layer, int col, int row) {
		int flippedRow = flipRow(layer, row);
		return GameEngine.readShort(layerData[layer][0], (flippedRow * (layerInfo[layer][2]) + col)
				<< 1) & 65535;
	}

	static final int getTileAttr(int layer, int col, int row) {
		int flippedRow = flipRow(layer, row);
		int attr = 0;
		if(layerData[layer][1] != null) {
			attr = layerData[layer][1][(flippedRow * (layerInfo[layer][2]) + col)] & 255;
		}

		return attr;
	}
}
