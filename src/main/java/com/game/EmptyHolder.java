package com.game;

// 一个空身体的java类   
public final class EmptyHolder {
	
}
