/*
 * Runs a compact bytecode that drives scripted scenes and game events. loadScript pulls a numbered
 * script resource into memory, readWordAt moves pc to an entry point listed at the start of the
 * script, and each runOpcode call decodes one opcode with its operands and calls into GameCanvas,
 * GameState or its pool. skipFlag carries over between calls: test opcodes set it, and while it is
 * set, later opcodes still read their operands, which keeps pc on the next opcode, but most take
 * no action until opcode 39 clears it or opcode 62 flips it. The param fields hold only the most
 * recently decoded operands.
 */
package com.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ScriptInterpreter {

    private byte[] script;
    /**
     * Entry numbers are written by opcode 73 at slot A - 1 and read by opcode 72 at slot
     * pool.count - 1, so both indices must fall in 1..30.
     */
    private byte[] entryIndices = new byte[30];
    private int opcode;
    /**
     * Byte position of the next read in script; every reader advances it.
     */
    private int pc;
    /**
     * Tests are evaluated only while this is false, so a test inside a skipped block leaves it
     * set.
     */
    private boolean skipFlag;
    /**
     * Byte operands are signed, so stored values 0x80 to 0xFF arrive as -128 to -1.
     */
    private byte paramA1;
    private byte paramB1;
    private byte paramC1;
    private int paramW2;
    private int paramD2;
    private int paramE2;
    private int paramF2;
    private int paramG2;
    private byte paramD3;
    private byte paramE3;
    private byte paramF3;
    private String paramStr1;
    private String paramStr2;

    /**
     * Keeps at most 65536 bytes of the script, and the copy through ByteArrayOutputStream trims
     * the array to the bytes read. pc is not reset here, so a caller positions it with readWordAt,
     * as opcode 72 does.
     */
    public final void loadScript(int scriptId) {
        int readLen = 0;
        byte[] buf = new byte[65536];
        try {
            readLen = getClass().getResourceAsStream(new StringBuffer().append(GameState.msPath).append(scriptId).append(".bin").toString()).read(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(buf, 0, readLen);
        script = baos.toByteArray();
    }

    /**
     * Handles exactly one opcode per call. An opcode with no case reads nothing more, so the next
     * call treats the following byte as an opcode.
     */
    public final void runOpcode(GameCanvas canvas) {
        opcode = readByte();
        switch (opcode) {
        case 0:
            // The operand is read and kept only, which keeps the stream aligned on the next
            // opcode.
            paramA1 = readByte();
            break;
        case 1:
            if (!skipFlag) {
                paramStr1 = null;
                paramStr2 = null;
                System.gc();
                GameCanvas.moveState = 1;
            }
            break;
        case 2:
            paramA1 = readByte();
            paramW2 = readInt();
            paramD2 = readInt();
            if (!skipFlag) {
                GameCanvas.addRole(paramA1, paramW2, paramD2);
            }
            break;
        case 3:
            paramA1 = readByte();
            paramW2 = readInt();
            paramB1 = readByte();
            paramC1 = readByte();
            paramStr1 = readString();
            paramStr2 = readString();
            if (!skipFlag) {
                GameCanvas.showMessage(paramA1, paramW2, paramB1, paramC1, paramStr1, paramStr2);
            }
            break;
        case 4:
            paramA1 = readByte();
            if (!skipFlag) {
                GameCanvas.startLoading(paramA1);
            }
            break;
        case 5:
            paramStr1 = readString();
            if (!skipFlag) {
                GameCanvas.playMessage(paramStr1, true);
            }
            break;
        case 6:
            paramW2 = readInt();
            if (!skipFlag) {
                canvas.startShake(paramW2);
            }
            break;
        case 7:
            paramW2 = readInt();
            paramD2 = readInt();
            paramE2 = readByte();
            if (!skipFlag) {
                canvas.scrollTo(paramW2, paramD2, paramE2);
            }
            break;
        case 8:
            paramW2 = readByte();
            if (!skipFlag) {
                canvas.scrollToPlayer(paramW2, true);
            }
            break;
        case 9:
            paramA1 = readByte();
            paramB1 = readByte();
            paramW2 = readInt();
            paramC1 = readByte();
            paramD3 = readByte();
            if (!skipFlag) {
                canvas.setWalkTarget(paramA1, paramB1, paramW2, paramC1, paramD3);
            }
            break;
        case 10:
            paramA1 = readByte();
            paramW2 = readInt();
            paramD2 = readInt();
            paramB1 = readByte();
            if (!skipFlag) {
                GameCanvas.setPlayerAt(paramA1, paramW2, paramD2, paramB1);
            }
            break;
        case 11:
            paramA1 = readByte();
            paramB1 = readByte();
            if (!skipFlag) {
                GameCanvas.setPlayerFacing(paramA1, paramB1);
            }
            break;
        case 12:
            paramA1 = readByte();
            paramB1 = readByte();
            if (!skipFlag) {
                canvas.openSubScreen(paramA1, paramB1);
            }
            break;
        case 16:
            paramA1 = readByte();
            paramW2 = readInt();
            paramD2 = readInt();
            paramB1 = readByte();
            paramC1 = readByte();
            if (!skipFlag) {
                canvas.setMoveTarget(paramA1, paramW2, paramD2, paramB1, paramC1);
            }
            break;
        case 21:
            paramA1 = readByte();
            paramW2 = readInt();
            paramB1 = readByte();
            paramC1 = readByte();
            paramD2 = readInt();
            paramE2 = readInt();
            paramF2 = readInt();
            paramG2 = readInt();
            if (!skipFlag) {
                canvas.addHitEntity(paramA1, paramW2, paramB1, paramC1, paramD2, paramE2, paramF2, paramG2);
            }
            break;
        case 22:
            paramA1 = readByte();
            paramW2 = readInt();
            paramC1 = readByte();
            paramD3 = readByte();
            paramE3 = readByte();
            paramD2 = readInt();
            paramE2 = readInt();
            paramF3 = readByte();
            if (!skipFlag) {
                GameCanvas.addNpcWithHit(paramA1, paramW2, paramC1, paramD3, paramE3, paramD2, paramE2, paramF3);
            }
            break;
        case 23:
            paramA1 = readByte();
            paramB1 = readByte();
            if (!skipFlag) {
                canvas.selectNpcAndShowDialog(paramA1, paramB1);
            }
            break;
        case 24:
            paramA1 = readByte();
            if (!skipFlag) {
                GameCanvas.removeNpc(paramA1);
            }
            break;
        case 25:
            paramA1 = readByte();
            paramB1 = readByte();
            paramW2 = readInt();
            paramC1 = readByte();
            paramD3 = readByte();
            paramE3 = readByte();
            if (!skipFlag) {
            }
            break;
        case 28:
            paramA1 = readByte();
            paramB1 = readByte();
            if (!skipFlag) {
                canvas.setNpcDirection(paramA1, paramB1);
            }
            break;
        case 29:
            paramA1 = readByte();
            paramW2 = readInt();
            if (!skipFlag) {
                GameState.pool.setValue(paramA1, paramW2);
            }
            break;
        case 31:
            if (!skipFlag) {
                canvas.showDialog();
            }
            break;
        case 32:
            if (!skipFlag) {
                canvas.hideDialog();
            }
            break;
        case 33:
            paramA1 = readByte();
            paramW2 = readInt();
            paramC1 = readByte();
            if (!skipFlag) {
                GameState.pool.add(paramA1, paramW2, paramC1);
            }
            break;
        case 34:
            // Reads two strings with no skipFlag check. Opcode 1 drops them again.
            paramStr1 = readString();
            paramStr2 = readString();
            break;
        case 36:
            paramA1 = readByte();
            paramB1 = readByte();
            paramC1 = readByte();
            paramW2 = readInt();
            paramD3 = readByte();
            paramE3 = readByte();
            paramF3 = readByte();
            if (!skipFlag) {
            }
            break;
        case 37:
            if (!skipFlag) {
            }
            break;
        case 38:
            paramA1 = readByte();
            paramB1 = readByte();
            paramC1 = readByte();
            // Item test on the player's tally; the operands are stack, item id and count. For
            // stacks 0 and 1, it passes when some slot holds the id with at least count units. For
            // stack 2, the count is looked up directly at slot itemId - 1. A pass leaves skipFlag
            // false; a failure leaves it true. Operands 0, 5, 2 pass if stack 0 has a slot of id 5
            // holding 2 or more.
            if (!skipFlag) {
                int stackIdx = paramA1;
                int itemId = paramB1;
                int count = paramC1;
                skipFlag = false;
                if (stackIdx < 2) {
                    // Each non-matching slot sets the flag, while a match clears it and stops the
                    // loop, so the result says whether any slot matched. An empty stack leaves the
                    // flag false.
                    for (int i = 0; i < GameState.players[0].items.values[stackIdx].length; i++) {
                        if (GameState.players[0].items.values[stackIdx][i] == itemId && GameState.players[0].items.counts[stackIdx][i] >= count) {
                            skipFlag = false;
                            break;
                        } else {
                            skipFlag = true;
                        }
                    }
                } else if (stackIdx == 2) {
                    for (int i = 0; i < GameState.players[0].items.values[stackIdx].length; i++) {
                        if (GameState.players[0].items.counts[stackIdx][itemId - 1] >= count) {
                            skipFlag = false;
                            break;
                        } else {
                            skipFlag = true;
                        }
                    }
                }
                // For stack 1, each slot holding itemId then loses one unit. A slot at 1 or fewer
                // is emptied by zeroing both its id and its count.
                if (stackIdx == 1) {
                    Tally tally = GameState.players[0].items;
                    for (int i = 0; i < tally.values[0].length; i++) {
                        if (tally.values[1][i] == itemId) {
                            if (tally.counts[1][i] > 1) {
                                tally.counts[1][i]--;
                            } else {
                                tally.counts[1][i] = 0;
                                tally.values[1][i] = 0;
                            }
                        }
                    }
                }
            }
            break;
        case 39:
            // Ends a conditional block, whatever the flag was.
            skipFlag = false;
            break;
        case 40:
            paramA1 = readByte();
            paramB1 = readByte();
            if (!skipFlag) {
                int charId = paramA1;
                int minLevel = paramB1;
                skipFlag = false;
                Role[] players = GameState.players;
                // Passes when any party member has id charId and a level of at least minLevel. An
                // empty party leaves the flag false.
                for (int i = 0; i < players.length; i++) {
                    if (players[i].id == charId && players[i].level >= minLevel) {
                        skipFlag = false;
                        break;
                    } else {
                        skipFlag = true;
                    }
                }
            }
            break;
        case 41:
            paramA1 = readByte();
            paramB1 = readByte();
            if (!skipFlag) {
                canvas.startBattle(paramA1, paramB1);
            }
            break;
        case 42:
            paramA1 = readByte();
            if (!skipFlag) {
                GameCanvas.addEntityById(paramA1);
            }
            break;
        case 47:
            paramW2 = readInt();
            paramD2 = readInt();
            paramE2 = readInt();
            paramF2 = readInt();
            paramG2 = readInt();
            if (!skipFlag) {
                GameCanvas.setChaserRect(paramW2, paramD2, paramE2, paramF2, paramG2);
            }
            break;
        case 50:
            if (!skipFlag) {
                GameCanvas.setMenuState();
            }
            break;
        case 61:
            paramW2 = readInt();
            paramD2 = readInt();
            if (!skipFlag) {
                GameState.pool.remove(paramW2, paramD2);
            }
            break;
        case 62:
            // Flips the flag, so it acts as an else between a test and opcode 39.
            if (skipFlag) {
                skipFlag = false;
            } else {
                skipFlag = true;
            }
            break;
        case 64:
            paramW2 = readInt();
            if (!skipFlag) {
                GameCanvas.clearNpcFlag(paramW2);
            }
            break;
        case 65:
            if (!skipFlag) {
                canvas.showFadeOverlay();
            }
            break;
        case 66:
            paramStr1 = readString();
            if (!skipFlag) {
                GameCanvas.playSound(paramStr1);
            }
            break;
        case 68:
            paramA1 = readByte();
            paramB1 = readByte();
            if (!skipFlag) {
                GameCanvas.setPlayerDirection(paramA1, paramB1);
            }
            break;
        case 69:
            paramA1 = readByte();
            paramB1 = readByte();
            if (!skipFlag) {
            }
            break;
        case 70:
            paramA1 = readByte();
            paramW2 = readInt();
            paramD2 = readInt();
            paramB1 = readByte();
            if (!skipFlag) {
                canvas.setEntityPosition(paramA1, paramW2, paramD2, paramB1);
            }
            break;
        case 71:
            paramA1 = readByte();
            paramB1 = readByte();
            if (!skipFlag) {
                if (paramB1 == 0) {
                    // Player numbers are 1-based. A second operand of 0 hides the player; any
                    // other value shows it.
                    GameState.players[paramA1 - 1].visible = false;
                } else {
                    GameState.players[paramA1 - 1].visible = true;
                }
            }
            break;
        case 72:
            paramW2 = readInt();
            if (!skipFlag) {
                // Replaces the script bytes with script paramW2 and jumps to the entry stored for
                // the current pool.count. Opcode 73 must have filled that slot beforehand.
                loadScript(paramW2);
                readWordAt(entryIndices[GameState.pool.count - 1]);
            }
            break;
        case 73:
            paramA1 = readByte();
            paramB1 = readByte();
            if (!skipFlag) {
                entryIndices[paramA1 - 1] = paramB1;
            }
            break;
        case 74:
            paramA1 = readByte();
            if (!skipFlag) {
                canvas.addEntityFromTemplate(paramA1);
            }
            break;
        case 75:
            paramA1 = readByte();
            if (!skipFlag) {
                GameCanvas.missionId = paramA1;
            }
            break;
        case 76:
            // Opcodes 76 to 79 compare missionId with the operand for equal, greater, less and not
            // equal. With missionId 3, opcode 77 with operand 2 passes since 3 > 2, while opcode
            // 76 with operand 2 sets the flag.
            paramA1 = readByte();
            if (!skipFlag) {
                int targetId = paramA1;
                skipFlag = false;
                if (GameCanvas.missionId == targetId) {
                    skipFlag = false;
                } else {
                    skipFlag = true;
                }
            }
            break;
        case 77:
            paramA1 = readByte();
            if (!skipFlag) {
                int targetId = paramA1;
                skipFlag = false;
                if (GameCanvas.missionId > targetId) {
                    skipFlag = false;
                } else {
                    skipFlag = true;
                }
            }
            break;
        case 78:
            paramA1 = readByte();
            if (!skipFlag) {
                int targetId = paramA1;
                skipFlag = false;
                if (GameCanvas.missionId < targetId) {
                    skipFlag = false;
                } else {
                    skipFlag = true;
                }
            }
            break;
        case 79:
            paramA1 = readByte();
            if (!skipFlag) {
                int targetId = paramA1;
                skipFlag = false;
                if (GameCanvas.missionId != targetId) {
                    skipFlag = false;
                } else {
                    skipFlag = true;
                }
            }
            break;
        case 80:
            if (!skipFlag) {
                canvas.enableOverlay();
            }
            break;
        case 82:
            if (!skipFlag) {
                canvas.disableOverlay();
            }
            break;
        case 83:
            if (!skipFlag) {
                GameCanvas.musicPlayer.stop();
            }
            break;
        case 85:
            paramA1 = readByte();
            if (!skipFlag) {
                // Jumps to another entry of the current script, leaving the current position
                // behind.
                readWordAt(paramA1);
            }
            break;
        case 88:
            // Has no skipFlag check, so it runs even inside a skipped block.
            canvas.reloadState();
            break;
        case 89:
            paramA1 = readByte();
            paramB1 = readByte();
            if (!skipFlag) {
                GameCanvas.setNpcState(paramA1, paramB1);
            }
            break;
        case 90:
            if (!skipFlag) {
                GameCanvas.startFade();
            }
            break;
        case 91:
            paramStr1 = readString();
            if (!skipFlag) {
                GameCanvas.showDialogText(paramStr1);
            }
            break;
        case 92:
            if (!skipFlag) {
                GameCanvas.gameState = 8;
            }
            break;
        }
    }

    /**
     * The 2-byte little-endian offset for an entry sits at byte 2 * entry of the script and counts
     * from the end of that entry. For entry 1 with bytes 10 00 at positions 2..3, pc ends at 4 +
     * 16 = 20.
     * Offsets must stay below 0x8000 because the high byte is sign-extended, and the byte
     * parameter limits entries to 0..127.
     */
    protected final void readWordAt(byte entry) {
        pc = 0;
        skipBytes(entry * 2);
        byte[] buf = new byte[2];
        buf[0] = readByte();
        buf[1] = readByte();
        int value = buf[0] & 255;
        for (int v = 1; v < 2; v++) {
            value += buf[1] << 8;
        }
        skipBytes(value);
    }

    /**
     * There is no bounds check, so reading past the script end throws
     * ArrayIndexOutOfBoundsException.
     */
    private byte readByte() {
        return script[pc++];
    }

    private int readInt() {
        byte[] buf = new byte[4];
        buf[0] = readByte();
        buf[1] = readByte();
        buf[2] = readByte();
        buf[3] = readByte();
        // Reads little-endian: each byte is masked before shifting by 0, 8, 16 or 24. So bytes 10
        // 27 00 00 give 0x2710 = 10000, and FF FF FF FF give -1.
        int value = buf[0] & 255;
        for (int v = 1; v < 4; v++) {
            value += (buf[v] & 255) << (v << 3);
        }
        return value;
    }

    private String readString() {
        // The length is a big-endian byte count whose high byte is not masked, so it must stay
        // below 0x8000. chars is sized by the byte count, which is never smaller than the number
        // of chars decoded.
        int len = readByte() << 8 | readByte() & 255;
        char[] chars = new char[len];
        int i = 0;
        int idx = 0;
        while (i < len) {
            // Decodes UTF-8 style sequences of one, two or three bytes. A byte 0..127 is a char by
            // itself. A lead byte of 0xC0..0xDF takes five bits plus six from the next byte, so C3
            // A9 gives 0xE9. A lead byte of 0xE0..0xEF takes four bits plus two groups of six. i
            // counts bytes and idx counts chars. The data must use only these forms.
            if (script[pc] >>> 7 == 0) {
                chars[idx++] = (char)readByte();
                i++;
            } else if (script[pc] < -32 && script[pc] >= -64) {
                chars[idx++] = (char)((readByte() & 31) << 6 | readByte() & 63);
                i += 2;
            } else if (script[pc] < -16 && script[pc] >= -32) {
                chars[idx++] = (char)((readByte() & 15) << 12 | (readByte() & 63) << 6 | readByte() & 63);
                i += 3;
            }
        }
        return new String(chars, 0, idx);
    }

    private void skipBytes(int n) {
        pc += n;
    }
}
