package kd.bos.olapServer2.metadata.expressions
