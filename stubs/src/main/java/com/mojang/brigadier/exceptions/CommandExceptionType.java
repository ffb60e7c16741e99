// Stand-in for Brigadier's CommandExceptionType: marker of an exception kind.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
