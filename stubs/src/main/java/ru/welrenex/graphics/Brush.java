package ru.welrenex.graphics;

/**
 * Stand-in for the workbench's Brush, the value type of "brush" properties (only its class is used).
 */
public class Brush
{
}
