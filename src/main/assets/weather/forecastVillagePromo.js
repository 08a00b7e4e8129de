{
  "provider": "promo",
  "downloadTime": "2017-05-10T06:00:00",
  "updateTime": {"value": "2017-05-10T06:00:00"},
  "lastUpdateTime": {"value": "2017-05-10T06:00:00"},
  "nextUpdateTime": {"value": "2017-05-10T09:00:00"},
  "intervals": {
    "finish": "2017-05-11T00:00:00",
    "interval": [
      {"start": "2017-05-10T00:00:00", "finish": "2017-05-10T12:00:00", "temperature": {"value": 16}, "clouds": "clear"},
      {"start": "2017-05-10T12:00:00", "finish": "2017-05-11T00:00:00", "temperature": {"value": 24}, "clouds": "clear"}
    ]
  }
}
