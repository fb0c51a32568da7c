/*
 * Writes a OneStat through Kryo, with TypeformSerializer registered for its class, into a
 * 4096-byte buffer, and expects reading those bytes back to give an equal object.
 */
package com.valnelin.spark.model.utils

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.io.{Input, Output}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TypeformSerializerTest {

  @Test def anObjectWrittenThroughKryoReadsBackEqual(): Unit = {
    val kryo = new Kryo()
    kryo.register(classOf[OneStat[_]], new TypeformSerializer[OneStat[Double]])
    val stat = OneStat("weighted_f1", List(0.8, 0.9))
    val output = new Output(4096)
    kryo.writeObject(output, stat)
    output.close()
    assertEquals(stat, kryo.readObject(new Input(output.toBytes), classOf[OneStat[Double]]))
  }
}
