/*
 * Kryo serializer that hands each value to Java serialization by wrapping Kryo's input and output
 * streams in object streams, so any Serializable type can pass through Kryo.
 */
package com.valnelin.spark.model.utils

import java.io.{ObjectInputStream, ObjectOutputStream}

import com.esotericsoftware.kryo.io.{Input, Output}
import com.esotericsoftware.kryo.{Kryo, Serializer}

class TypeformSerializer[T <: Serializable] extends Serializer[T] {

  override def read(kryo: Kryo, input: Input, `type`: Class[T]): T = {
    new ObjectInputStream(input).readObject().asInstanceOf[T]
  }

  override def write(kryo: Kryo, output: Output, t: T): Unit = {
    new ObjectOutputStream(output).writeObject(t)
  }
}
