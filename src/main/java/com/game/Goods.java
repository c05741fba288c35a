/*
 * Reads twelve fixed-size records from the bundled /goods.bin resource into the items array,
 * keeping only each record's name; the array is reused if it already exists.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

public final class Goods extends NameHolder{

	Goods[] items;

	public final void loadGoods() {
		if (items == null) {
			items = new Goods[12];
		}

		InputStream in = this.getClass().getResourceAsStream("/goods.bin");
		DataInputStream dis = new DataInputStream(in);

		try {
			for (int i = 0; i < items.length; i++) {
				items[i] = new Goods();
				// Each record is byte, UTF, UTF, byte, three ints, byte, and the discarded fields
				// must still be read in this order so the next name starts at the right offset.
				dis.readByte();
				items[i].name = dis.readUTF();
				dis.readUTF();
				dis.readByte();
				dis.readInt();
				dis.readInt();
				dis.readInt();
				dis.readByte();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
