package ru.dalvaro.game.background;

/**
 * Минимальная заглушка R для библиотеки.
 */
public final class R {
    private R() {
    }
}
