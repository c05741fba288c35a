/*
 * Runs hand-built scripts on a fresh ScriptInterpreter outside the game loop, one runOpcode call
 * at a time. Results are read from the static GameCanvas.missionId, which opcode 75 sets. Code
 * assembles the bytes, with entry() marking each entry the interpreter can start from.
 */
package com.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The interpreter's own rules, on a script of opcodes that only set and test the mission id. */
public class ScriptRulesTest {

    /**
     * Puts the bytes in the private script field and positions the interpreter at the given entry
     * through readWordAt. The cast limits entry numbers to the byte range.
     */
    private static ScriptInterpreter load(byte[] bytes, int entry) {
        ScriptInterpreter interpreter = new ScriptInterpreter();
        Phone.setField(interpreter, ScriptInterpreter.class, "script", bytes);
        interpreter.readWordAt((byte) entry);
        return interpreter;
    }

    /**
     * Each call executes one opcode, with null as its argument.
     */
    private static void run(ScriptInterpreter interpreter, int ops) {
        for (int k = 0; k < ops; k++) {
            interpreter.runOpcode(null);
        }
    }

    /**
     * The timeout ends the test if skipping never reaches opcode 39.
     */
    @Test(timeout = 10000)
    public void skippingReadsEveryOperandAndTheFirst39EndsIt() {
        GameCanvas.missionId = 1;
        // mission 2? no: speech, map load, monster, area, two strings and full text are skipped whole
        byte[] bytes = new Code().entry().b(76, 2)
                .b(3, 1).i(10).b(0, 0).s("名字").s("一段话 é \u0800")
                .b(4, 2).b(21, 0).i(60).b(3, 5).i(1, 2, 3, 4).b(47).i(1, 2, 3, 4, 5)
                .b(34).s("甲").s("乙").b(91).s("全文")
                .b(39).b(75, 7).bytes();
        // Nine calls cover the false test, the skip and the 75 that sets the mission to 7.
        ScriptInterpreter interpreter = load(bytes, 0);
        run(interpreter, 9);
        assertEquals(7, GameCanvas.missionId);
    }

    @Test
    public void elseInvertsTheSkipAndConditionsInARowAllMustHold() {
        GameCanvas.missionId = 3;
        byte[] bytes = new Code().entry().b(77, 2, 78, 4, 75, 10, 62, 75, 11, 39)
                .b(79, 10, 75, 12, 62, 75, 13, 39).bytes();
        ScriptInterpreter interpreter = load(bytes, 0);
        // With mission 3, the 77 and 78 pair holds, so 75 sets 10 and the else part is skipped;
        // the second block then takes its else and sets 13. With mission 5 the pair fails, giving
        // 11, and the second block sets 12.
        run(interpreter, 6);
        assertEquals(10, GameCanvas.missionId);
        run(interpreter, 5);
        assertEquals(13, GameCanvas.missionId);
        GameCanvas.missionId = 5;
        interpreter = load(bytes, 0);
        run(interpreter, 6);
        assertEquals(11, GameCanvas.missionId);
        run(interpreter, 5);
        assertEquals(12, GameCanvas.missionId);
    }

    @Test
    public void entriesAreLittleEndianOffsetsFromTheEndOfTheirWord() {
        // a 300-byte filler pushes entry 2 past one byte of offset
        Code code = new Code().entry().b(75, 20).entry().b(75, 21).entry();
        // 150 two-byte fillers make 300 bytes, so entry 3's offset no longer fits in one byte.
        for (int k = 0; k < 150; k++) {
            code.b(0, 0);
        }
        byte[] bytes = code.entry().b(75, 23).bytes();
        run(load(bytes, 1), 1);
        assertEquals(21, GameCanvas.missionId);
        run(load(bytes, 3), 1);
        assertEquals(23, GameCanvas.missionId);
        // op 85 jumps to an entry
        byte[] jump = new Code().entry().b(85, 1, 75, 30).entry().b(75, 31).bytes();
        // 85 with 1 jumps to entry 1. The 75 with 30 after it never runs, so two calls end at 31.
        ScriptInterpreter interpreter = load(jump, 0);
        run(interpreter, 2);
        assertEquals(31, GameCanvas.missionId);
    }
}
