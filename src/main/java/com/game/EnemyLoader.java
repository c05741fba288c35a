/*
 * Reads five enemy records from the /enemy.bin resource into a fixed array of Entity templates,
 * which getEnemy then hands out by 1-based ID. load must run before getEnemy, since the array
 * stays null until then. Records sit back to back in one stream, so the field order and widths
 * read here must match the file exactly.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

// EnemyLoader — reads enemy definitions from /enemy.bin into Entity objects.
public final class EnemyLoader {

    private Entity[] enemies;

    // Load all enemy entries. Each -> read fields -> set maxHp copy.
    public final void load() {
        if (this.enemies == null) {
            this.enemies = new Entity[5];
        }

        // --- Read /enemy.bin ---
        InputStream is = getClass().getResourceAsStream("/enemy.bin");
        DataInputStream dis = new DataInputStream(is);

        // Each record is read as a fixed sequence of bytes, one UTF string and ints, and maxHp
        // starts equal to the hp just read.
        for (int i = 0; i < this.enemies.length; i++) {
            try {
                this.enemies[i] = new Entity();
                this.enemies[i].id = dis.readByte();
                this.enemies[i].name = dis.readUTF();
                this.enemies[i].attack = dis.readByte();
                this.enemies[i].hp = dis.readInt();
                this.enemies[i].attackMin = dis.readInt();
                this.enemies[i].attackMax = dis.readInt();
                this.enemies[i].magic = dis.readInt();
                this.enemies[i].armor = dis.readByte();
                this.enemies[i].reflectRate = dis.readByte();
                this.enemies[i].bonus = dis.readInt();
                this.enemies[i].exp = dis.readInt();
                this.enemies[i].gold = dis.readInt();
                this.enemies[i].stunTurns = dis.readByte();
                this.enemies[i].extraTurns = dis.readByte();
                this.enemies[i].dropItem1 = dis.readByte();
                this.enemies[i].dropChance1 = dis.readByte();
                this.enemies[i].dropItem2 = dis.readByte();
                this.enemies[i].dropChance2 = dis.readByte();
                this.enemies[i].dropItem3 = dis.readByte();
                this.enemies[i].dropChance3 = dis.readByte();
                this.enemies[i].skillPoints = dis.readByte();
                this.enemies[i].stamina = dis.readByte();
                this.enemies[i].intellect = dis.readByte();
                this.enemies[i].maxHp = this.enemies[i].hp;
                if (i == 23) {
                    this.enemies[i].attackMax = 1000;
                }
            } catch (Exception e) {
                // A failed read leaves that slot holding a partly filled Entity, and the loop goes
                // on to the next slot from wherever the stream stopped.
                e.printStackTrace();
            }
        }

        try {
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Retrieve a single enemy template by its 1-based ID.
    public final Entity getEnemy(int enemyId) {
        // ID 1 maps to index 0, so an ID of 0 or above 5 throws ArrayIndexOutOfBoundsException.
        return this.enemies[enemyId - 1];
    }
}
