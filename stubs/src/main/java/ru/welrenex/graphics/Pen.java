package ru.welrenex.graphics;

/**
 * Stand-in for the workbench's Pen, the value type of "pen" properties (only its class is used).
 */
public class Pen
{
}
