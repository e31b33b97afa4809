// Stand-in for the Cosmic platform enum ErrorLevel, written from this project's calls.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning
}
